/*
 * Keeps one shared, lazily created list of text entries that describes the instrumentation pass.
 * Every register, record and add method formats a single line and passes it to add, which appends
 * it and also logs it when verbose is set. begin clears the list and end logs only its size, so a
 * run calls begin before recording. reset drops the instance, so the next getInstance starts with
 * an empty list and verbose off.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.reference.MethodReference;

import com.safedk.appwrapper.AppWrapperRunner;

import belnodor.descriptor.DescriptorUtils;

/**
 * The record of what the instrumentation pass did: each class's triage and each method it added,
 * hooked or redirected. Verbose mode writes every entry to the log.
 */
public class PackageRegistry {
    private static PackageRegistry instance;
    private boolean verbose;
    private final List<String> entries = new ArrayList<>();

    public static PackageRegistry getInstance() {
        if (instance == null) {
            instance = new PackageRegistry();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void begin() {
        entries.clear();
    }

    public void end() {
        AppWrapperRunner.getLogger().debug("instrumentation records: " + entries.size());
    }

    /**
     * Returns the live list rather than a copy, so later records show up in it and a caller's
     * changes affect it.
     */
    public List<String> getEntries() {
        return entries;
    }

    private void add(String entry) {
        entries.add(entry);
        if (verbose) {
            AppWrapperRunner.getLogger().debug(entry);
        }
    }

    /** A class's triage: its SDK and the roles found for it. */
    public void register(String className, String superName, String sdk, boolean... roles) {
        // Each role becomes one character in argument order: roles (true, false, true) give
        // roles=101, and with no roles the field is empty.
        StringBuilder flags = new StringBuilder();
        for (boolean role : roles) {
            flags.append(role ? '1' : '0');
        }
        add("class " + className + " extends " + superName + " sdk=" + sdk + " roles=" + flags);
    }

    public void record(String className, Method method, String sdk, Stage stage, String note) {
        // The entry is the stage's enum name, then class->methodName, the sdk and the note, as in
        // METHOD a.B->onCreate sdk=x hook.
        add(stage + " " + className + "->" + method.getName() + " sdk=" + sdk + " " + note);
    }

    public void recordHook(String className, Method method, String sdk, Stage stage, String label) {
        // A null label is recorded as the note hook.
        record(className, method, sdk, stage, label == null ? "hook" : label);
    }

    public void addUsage(String className, Method caller, String type, MethodReference target, Object unused) {
        add("usage " + className + " " + type + " " + DescriptorUtils.qualifiedMethodRefOfReference(target));
    }

    public void addPartialUsage(String className, Method caller, String sdk, String partial, MethodReference target, Object unused) {
        add("partial " + className + " " + partial + " sdk=" + sdk + " " + DescriptorUtils.qualifiedMethodRefOfReference(target));
    }

    public void addMethodCall(String className, Method caller, String name, MethodReference target, Object unused) {
        add("call " + className + "->" + caller.getName() + " via " + name + " to " + DescriptorUtils.qualifiedMethodRefOfReference(target));
    }

    public void addConstructorCall(String className, Method caller, String name, MethodReference target, Object unused) {
        add("new " + className + "->" + caller.getName() + " via " + name + " to " + DescriptorUtils.qualifiedMethodRefOfReference(target));
    }
}
