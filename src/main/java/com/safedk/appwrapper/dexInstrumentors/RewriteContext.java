/*
 * Bundles the method being rewritten, its mutable body and facts about its declaring class into
 * one value. Code that rewrites a method reads the class's SDK, its configuration entry and its
 * role flags from this one object instead of from many parameters. Every field is public and final
 * and is set only by the constructor, whose argument order matches the field order. The flags are
 * stored as given, with no check that they agree with each other or with classDef.
 */
package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;

import belnodor.R.PackageEntry;

/**
 * The method being rewritten and what is known about its class: the SDK it belongs to and the
 * framework roles of the class. Hooks and call rewriters read it.
 */
public class RewriteContext {
    public final ClassDef classDef;
    /**
     * The superclass name is passed in separately and is not derived from classDef here.
     */
    public final String superName;
    public final Method method;
    /**
     * final fixes only the reference, so the instructions can still be edited through it.
     */
    public final MutableMethodImplementation body;
    /** the SDK's main package; "" for classes of no SDK */
    public final String sdkPackage;
    public final PackageEntry sdkConfig;
    public final boolean isActivity;
    public final boolean isService;
    public final boolean isJobService;
    public final boolean isBroadcastReceiver;
    public final boolean isContentProvider;
    public final boolean isAbstract;
    public final boolean isEnum;
    public final boolean isView;
    public final boolean isWebView;
    public final boolean isWebViewClient;
    public final boolean isWebChromeClient;
    public final boolean isThrowable;
    public final boolean isNotifiable;
    /**
     * Kept apart from isView; the constructor takes both and sets each one independently.
     */
    public final boolean isInMainDex;
    public final boolean isViewClass;
    public final boolean isMediaPlayer;
    public final boolean isClickListener;
    public final boolean isTouchListener;
    /** has its own onInterceptTouchEvent */
    public final boolean isViewGroup;
    public final boolean isExoPlayer;

    /**
     * Twenty boolean flags follow in a fixed order. All of them are plain booleans, so swapping
     * two arguments still compiles and silently mislabels the class.
     */
    public RewriteContext(ClassDef classDef, String superName, Method method, MutableMethodImplementation body,
                          String sdkPackage, PackageEntry sdkConfig, boolean isActivity, boolean isService,
                          boolean isJobService, boolean isBroadcastReceiver, boolean isContentProvider,
                          boolean isAbstract, boolean isEnum, boolean isView, boolean isWebView,
                          boolean isWebViewClient, boolean isWebChromeClient, boolean isThrowable,
                          boolean isNotifiable, boolean isInMainDex, boolean isViewClass, boolean isMediaPlayer,
                          boolean isClickListener, boolean isTouchListener, boolean isViewGroup, boolean isExoPlayer) {
        this.classDef = classDef;
        this.superName = superName;
        this.method = method;
        this.body = body;
        this.sdkPackage = sdkPackage;
        this.sdkConfig = sdkConfig;
        this.isActivity = isActivity;
        this.isService = isService;
        this.isJobService = isJobService;
        this.isBroadcastReceiver = isBroadcastReceiver;
        this.isContentProvider = isContentProvider;
        this.isAbstract = isAbstract;
        this.isEnum = isEnum;
        this.isView = isView;
        this.isWebView = isWebView;
        this.isWebViewClient = isWebViewClient;
        this.isWebChromeClient = isWebChromeClient;
        this.isThrowable = isThrowable;
        this.isNotifiable = isNotifiable;
        this.isInMainDex = isInMainDex;
        this.isViewClass = isViewClass;
        this.isMediaPlayer = isMediaPlayer;
        this.isClickListener = isClickListener;
        this.isTouchListener = isTouchListener;
        this.isViewGroup = isViewGroup;
        this.isExoPlayer = isExoPlayer;
    }
}
