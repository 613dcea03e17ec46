/*
 * Picks and builds the instrumentation for one method of a class being rewritten as dex code.
 * `create` inspects the `RewriteContext` (type flags such as activity or web view client, the
 * method's name and parameter list, its defining class and SDK package) and returns the first
 * matching `MethodInstrumentation` subclass, a rule-driven `CallbackHook`, or null. `buildHook`
 * emits a replacement body that loads the SDK package string, calls the method named by
 * `signature` with the incoming arguments as a register range, and returns its result.
 * `buildMethodDef` wraps a given body in a method definition named `signature` that keeps the
 * original's parameters, return type, visibility and static flag. Both builders share the register
 * layout that `buildHook` computes, and both do nothing when the instance was made with
 * `shouldInstrument` false.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.DexWrapperUtils;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.Stage;
import com.safedk.appwrapper.dexInstrumentors.PackageRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import belnodor.R.PartialRegistry;
import belnodor.R.ExecutionPair;
import belnodor.R.SdkRegistry;
import belnodor.descriptor.DescriptorUtils;

/**
 * Base for every method hook; subclasses customise the emitted call by overriding `emitInvoke` and
 * `getHookRegisterCount`, and inherit register helpers such as `countParamRegisters`,
 * `emitMoveResultAt` and `addReturnInstruction` from `DexWrapperUtils`.
 */
public abstract class MethodInstrumentation extends DexWrapperUtils {
    /**
     * Despite its name this holds the shared dexlib2 instruction factory, which is handed to the
     * move-result and return helpers in `emitInvoke`.
     */
    protected ImmutableInstructionFactory scratchRegisters = ImmutableInstructionFactory.INSTANCE;
    /**
     * Name given to the called method in `emitInvoke` and to the method built by `buildMethodDef`,
     * computed once in the constructor by `describeMethod`.
     */
    String signature;
    /**
     * Everything about the method being hooked (class definition, method, SDK package and type
     * flags); every builder reads from it and none of them replaces it after construction.
     */
    protected RewriteContext hookInfo;
    /**
     * Passed to `PackageRegistry.recordHook` as the label of the recorded hook; it stays null
     * unless something assigns it before `buildHook` runs.
     */
    String label = null;
    /**
     * When true, `buildHook` returns the method's existing implementation and `buildMethodDef`
     * returns null, so the method is left as it was.
     */
    private boolean skipInstrumentation = false;
    /**
     * First register of the incoming arguments (including `this` for instance methods). It equals
     * the number of extra registers from `getHookRegisterCount` and is 0 until `buildHook` sets
     * it.
     */
    private int argStartRegister = 0;
    /**
     * Register count of the generated body: extra registers plus parameter slots plus one for
     * `this` on instance methods. It is only set by `buildHook`.
     */
    private int totalRegisters = 0;

    /**
     * The SDK is marked offline in SdkRegistry only when recordToRegistry is true and the SDK
     * package is non-empty. An empty sdkPackage skips the registry entirely.
     */
    protected MethodInstrumentation(RewriteContext info, boolean recordToRegistry, boolean shouldInstrument) {
        hookInfo = info;
        // Computed here so that `emitInvoke` and `buildMethodDef` use the same name for the called
        // method and the built method.
        signature = describeMethod(hookInfo.method);
        // Stored inverted, so the default of true from the one-argument constructor means the
        // method is instrumented.
        skipInstrumentation = !shouldInstrument;
        if (recordToRegistry && !info.sdkPackage.isEmpty()) {
            SdkRegistry.getInstance().setOfflineMode(info.sdkPackage, true);
        }
    }

    /**
     * Convenience form that both records the SDK as offline (when its package is non-empty) and
     * enables instrumentation.
     */
    protected MethodInstrumentation(RewriteContext info) {
        this(info, true, true);
    }

    /**
     * Returns the hook for `hookInfo`, or null if nothing matches. Generic hooks are tried first,
     * then registry rules, and only then, if the owning SDK is enabled, the SDK-specific chain,
     * where the first matching branch returns at once. The order of the checks is the precedence,
     * so moving a branch changes which hook wins.
     */
    public static MethodInstrumentation create(RewriteContext hookInfo) {
        // The match key is the method name followed by its parameter list, without a return type,
        // e.g. `onNewIntent(Landroid/content/Intent;)`. Any equality test below must use exactly
        // this form.
        String callbackMethod = hookInfo.method.getName() + DescriptorUtils.parameterListOf(hookInfo.method);
        String className = DescriptorUtils.stripDescriptor(hookInfo.classDef.getType());
        MethodInstrumentation hook = null;

        // Generic hooks: these apply whether or not the owning SDK is enabled, and each later
        // block only runs if no earlier one set `hook`.
        if (hookInfo.isActivity) {
            if (callbackMethod.equals("onNewIntent(Landroid/content/Intent;)")) {
                hook = new ActivityNewIntentHook(hookInfo);
            } else if (callbackMethod.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)")) {
                hook = new TouchHook(hookInfo, "Activity dispatchTouchEvent", false, "activityOnTouch");
            }
        }

        if (hook == null && hookInfo.isWebViewClient) {
            if (callbackMethod.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)")) {
                hook = new UrlLoadingHook(hookInfo, "WebViewClient shouldOverrideUrlLoading", false);
            } else if (callbackMethod.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)")) {
                hook = new UrlLoadingRequestHook(hookInfo, "WebViewClient shouldOverrideUrlLoadingWithHeaders", false);
            }
        }

        if (hook == null && hookInfo.isWebChromeClient) {
            if (callbackMethod.equals("onCreateWindow(Landroid/webkit/WebView;ZZLandroid/os/Message;)")) {
                hook = new CreateWindowHook(hookInfo);
            }
        }

        if (hook == null && hookInfo.isWebView && callbackMethod.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)")) {
            hook = new DetectTouchViewOnTouchHook(hookInfo, "View dispatchTouchEvent", false);
        }

        // Besides the type flag, this one requires a package prefix to appear in the method's
        // string form. It is a substring test, so a match anywhere in that string counts.
        if (hook == null && hookInfo.isViewGroup && hookInfo.method.toString().contains("Lcom/amazon/device/ads") && callbackMethod.equals("onInterceptTouchEvent(Landroid/view/MotionEvent;)")) {
            hook = new DetectTouchViewOnTouchSimpleHook(hookInfo, "ViewGroup onInterceptTouchEvent");
        }

        // Matched on the class descriptor without its `L`/`;` wrapping, so any class under that
        // package path qualifies if it has this exact method.
        if (hook == null && className.contains("com/braze/ui/inappmessage/")
                && callbackMethod.equals("addInAppMessageViewToViewGroup(Landroid/view/ViewGroup;Lcom/braze/models/inappmessage/IInAppMessage;Landroid/view/View;Lcom/braze/ui/inappmessage/listeners/IInAppMessageViewLifecycleListener;)")) {
            hook = new ViewChangedByExternalLibHook(hookInfo, "Braze viewAddedToViewGroupByExternalLib");
        }

        // Registry rules come next. If `createFallback` finds one, the SDK-specific chain below is
        // skipped because `hook` is no longer null.
        if (hook == null) {
            hook = createFallback(hookInfo);
        }

        // SDK-specific hooks, only when the owning SDK is enabled
        if (hook == null && hookInfo.sdkConfig != null) {
            // The SDK package is remapped before the enabled check, so the registry's entry for
            // the remapped name decides whether the chain below runs. If the SDK is disabled, the
            // method falls through to `return hook`, which is null at that point.
            String packageName = SdkRegistry.getInstance().remapPackageName(hookInfo.sdkPackage);

            if (SdkRegistry.getInstance().getSdkInfo(packageName).isEnabled()) {

                // `method` has the same name-plus-parameter-list form as `callbackMethod`, while
                // `methodName` alone is used where any overload should match, e.g. every `<init>`.
                String methodName = hookInfo.method.getName();
                String method = methodName + DescriptorUtils.parameterListOf(hookInfo.method);
                String methodClass = hookInfo.method.getDefiningClass();

                // From here on, each match returns directly instead of assigning `hook`, so later
                // checks never override an earlier hit.
                if (hookInfo.isActivity) {
                    if (method.equals("onCreate(Landroid/os/Bundle;)")) {
                        return new ActivityCreateHook(hookInfo);
                    } else if (method.equals("onNewIntent(Landroid/content/Intent;)")) {
                        return new ActivityNewIntentHook(hookInfo);
                    } else if (method.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)")) {
                        return new TouchHook(hookInfo, "Activity dispatchTouchEvent", false, "activityOnTouch");
                    }
                }
                // The two `onReceivedError` overloads map to different hook classes but share one
                // label string.
                if (hookInfo.isWebViewClient) {
                    if (method.equals("onLoadResource(Landroid/webkit/WebView;Ljava/lang/String;)")) {
                        return new ResourceLoadedHook(hookInfo, "WebViewClient onLoadResource", false);
                    } else if (method.equals("shouldInterceptRequest(Landroid/webkit/WebView;Ljava/lang/String;)")) {
                        return new ResponseHook(hookInfo, "WebViewClient shouldInterceptRequest", false);
                    } else if (method.equals("shouldInterceptRequest(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)")) {
                        return new ResponseWithHeadersHook(hookInfo, "WebViewClient shouldInterceptRequestWithHeaders", false);
                    } else if (method.equals("onPageStarted(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)")) {
                        return new PageStartedHook(hookInfo, "WebViewClient onPageStarted", false);
                    } else if (method.equals("onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)")) {
                        return new PageFinishedHook(hookInfo, "WebViewClient onPageFinished", false);
                    } else if (method.equals("onReceivedError(Landroid/webkit/WebView;ILjava/lang/String;Ljava/lang/String;)")) {
                        return new ReceivedErrorHook(hookInfo, "WebViewClient onReceivedError", false);
                    } else if (method.equals("onReceivedError(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)")) {
                        return new ReceivedErrorRequestHook(hookInfo, "WebViewClient onReceivedError", false);
                    } else if (method.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)")) {
                        return new UrlLoadingHook(hookInfo, "WebViewClient shouldOverrideUrlLoading", false);
                    } else if (method.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)")) {
                        return new UrlLoadingRequestHook(hookInfo, "WebViewClient shouldOverrideUrlLoadingWithHeaders", false);
                    }
                }
                // Console and prompt hooks also require the method's string form to contain one of
                // the listed package prefixes, not just a chrome-client type.
                if (hookInfo.isWebChromeClient) {
                    if (method.equals("onCreateWindow(Landroid/webkit/WebView;ZZLandroid/os/Message;)")) {
                        return new CreateWindowHook(hookInfo);
                    } else if (method.equals("onConsoleMessage(Landroid/webkit/ConsoleMessage;)") && (
                            (hookInfo.method.toString().contains("Lcom/chartboost/sdk")) ||
                                    (hookInfo.method.toString().contains("Lcom/mbridge/msdk"))
                    )) {
                        return new ConsoleMessageHook(hookInfo);
                    } else if (method.equals("onJsPrompt(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Landroid/webkit/JsPromptResult;)") &&
                            hookInfo.method.toString().contains("Lcom/mbridge/msdk")) {
                        return new JsPromptHook(hookInfo);
                    }
                }

                // Click and touch listeners are hooked only when the method's string form contains
                // one of three package prefixes and the signature matches exactly.
                if (hookInfo.isMediaPlayer && method.equals("onCompletion(Landroid/media/MediaPlayer;)")) {
                    return new MediaPlayerCompletionInstrumentor(hookInfo, "MediaPlayer.OnCompletionListener onCompletion", false);
                } else if (hookInfo.isClickListener && (
                        (hookInfo.method.toString().contains("Lcom/fyber/inneractive/sdk")) ||
                                (hookInfo.method.toString().contains("Lcom/bytedance/sdk/openadsdk")) ||
                                hookInfo.method.toString().contains("Lcom/inmobi/media")) &&
                        method.equals("onClick(Landroid/view/View;)")) {
                    return new ViewClickHook(hookInfo, "View.OnClickListener onClick", false);
                } else if (hookInfo.isTouchListener && (
                        (hookInfo.method.toString().contains("Lcom/fyber/inneractive/sdk")) ||
                                (hookInfo.method.toString().contains("Lcom/bytedance/sdk/openadsdk")) ||
                                (hookInfo.method.toString().contains("Lcom/inmobi/media"))) &&
                        method.equals("onTouch(Landroid/view/View;Landroid/view/MotionEvent;)")) {
                    return new ViewTouchedHook(hookInfo, "View.OnTouchListener onTouch", false);
                } else if (hookInfo.isWebView && method.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)")) {
                    return new DetectTouchViewOnTouchHook(hookInfo, "WebView dispatchTouchEvent", false);
                } else if (hookInfo.isViewGroup && (method.equals("onInterceptTouchEvent(Landroid/view/MotionEvent;)") || hookInfo.method.toString().contains("Lcom/bytedance/sdk")) && hookInfo.method.toString().contains("Lcom/amazon/device/ads")) {
                    return new DetectTouchViewOnTouchSimpleHook(hookInfo, "ViewGroup onInterceptTouchEvent");
                }

                // `contains` is checked against name plus parameter list, so `onRestart()` matches
                // `start`, and a parameter type whose descriptor includes `start` or `release`
                // would match too.
                if (hookInfo.isExoPlayer && method.contains("start")) {
                    return new LineStartHook(hookInfo, "Line ExoPlayer Start  ", false);
                } else if (hookInfo.isExoPlayer && method.contains("release")) {
                    return new LineCompleteHook(hookInfo, "Line ExoPlayer Stop ", false);
                } else if (methodClass.equals("Lcom/applovin/mediation/ads/MaxAdView;") && methodName.equals("<init>")) {
                    return new MaxAdViewCreatedHook(hookInfo);
                } else if (methodClass.equals("Lcom/applovin/mediation/nativeAds/MaxNativeAdView;") && methodName.equals("<init>")) {
                    return new MaxNativeAdCreatedHook(hookInfo);
                } else if (methodClass.equals("Lcom/applovin/mediation/nativeAds/MaxNativeAdLoader;") && methodName.equals("render")) {
                    return new MaxNativeAdRenderHook(hookInfo);
                } else if (methodClass.equals("Lcom/applovin/mediation/adapters/ByteDanceMediationAdapter$RewardedAdListener;") &&
                        (methodName.equals("onVideoComplete") || methodName.equals("onSkippedVideo"))) {
                    // The listener method name is appended to the label, so both callbacks share
                    // one hook class but record distinct labels.
                    return new ApiEventCompletionInstrumentor(hookInfo, "ByteDanceMediationAdapter.RewardedAdListener " + methodName, false);
                } else if (methodClass.equals("Lcom/applovin/mediation/adapters/ByteDanceMediationAdapter$InterstitialAdListener;") &&
                        (methodName.equals("onVideoComplete") || methodName.equals("onSkippedVideo"))) {
                    return new ApiEventCompletionInstrumentor(hookInfo, "ByteDanceMediationAdapter.InterstitialAdListener " + methodName, false);
                }

                // Bridge methods must carry the JavaScript interface marker as judged by
                // `PartialRegistry` and come from a fixed package; the first string argument is a
                // label and the second a callback name.
                if (PartialRegistry.isJavascriptInterface(hookInfo.method) &&
                        hookInfo.method.toString().contains("Lcom/inmobi/media")) {
                    if (method.equals("open(Ljava/lang/String;Ljava/lang/String;)")) {
                        return new JavaScriptBridgeHook(hookInfo, "mraid.open", "onMraidOpen", false);
                    } else if (method.equals("openEmbedded(Ljava/lang/String;Ljava/lang/String;)")) {
                        return new JavaScriptBridgeHook(hookInfo, "imraid.openEmbedded", "onMraidOpen", false);
                    } else if (method.equals("openWithoutTracker(Ljava/lang/String;Ljava/lang/String;)")) {
                        return new JavaScriptBridgeHook(hookInfo, "imraid.openWithoutTracker", "onMraidOpen", false);
                    } else if (method.equals("openExternal(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)")) {
                        return new JavaScriptBridgeHook(hookInfo, "imraid.openExternal", "onMraidOpen", false);
                    } else if (method.equals("expand(Ljava/lang/String;Ljava/lang/String;)")) {
                        return new JavaScriptBridgeHook(hookInfo, "mraid.expand", "onMraidExpand", false);
                    } else if (method.equals("customExpand(Ljava/lang/String;Ljava/lang/String;IFZZ)")) {
                        return new JavaScriptBridgeHook(hookInfo, "imraid.customExpand", "onMraidExpand", false);
                    }
                }
                // Same two label and callback pairs as the bridge branch above, but selected by
                // exact class rather than by the interface marker.
                if (methodClass.equals("Lcom/mbridge/msdk/mbsignalcommon/mraid/MraidSignalCommunication;")) {
                    if (method.equals("open(Ljava/lang/Object;Ljava/lang/String;)")) {
                        return new BrandSafetyStringHook(hookInfo, "mraid.open", "onMraidOpen", false);
                    } else if (method.equals("expand(Ljava/lang/Object;Ljava/lang/String;)")) {
                        return new BrandSafetyStringHook(hookInfo, "mraid.expand", "onMraidExpand", false);
                    }
                }
                // Matches two exact player classes; `stop()` and `release()` both produce the same
                // completion hook, and any constructor gets the start hook.
                if (methodClass.equals("Lcom/mbridge/msdk/playercommon/exoplayer2/ExoPlayerImpl;") ||
                        methodClass.equals("Lcom/mbridge/msdk/playercommon/exoplayer2/SimpleExoPlayer;")) {
                    if (method.equals("stop()")) {
                        return new ExoPlayerCompletionInstrumentor(hookInfo, methodClass, false);
                    } else if (method.equals("release()")) {
                        return new ExoPlayerCompletionInstrumentor(hookInfo, methodClass, false);
                    } else if (methodName.equals("<init>")) {
                        return new VideoStartInstrumentor(hookInfo, false);
                    }
                }
                if (methodClass.equals("Lcom/mobilefuse/sdk/mraid/MraidAdRenderer;") && method.equals("bridge_SetState(Ljava/lang/String;)")) {
                    return new MobileFuseSetStateHook(hookInfo, "MobileFuseSetState", true);
                } else if (methodClass.startsWith("Lcom/mobilefuse/sdk/MobileFuseBannerAd") && method.equals("onFullscreenChanged(Z)")) {
                    return new MobileFuseFullscreenHook(hookInfo, "MobileFuseFullScreenChanged", true);
                } else if (methodClass.startsWith("Lcom/smaato/sdk/richmedia/mraid/presenter/MraidPresenter") && method.equals("processExpand(Ljava/lang/String;)")) {
                    return new MraidProcessExpandHook(hookInfo, methodClass, false);
                } else if (methodClass.startsWith("Lcom/smaato/sdk/richmedia/mraid/presenter/MraidPresenter") && method.equals("onWasExpanded()")) {
                    return new MraidWasExpandedHook(hookInfo, methodClass, false);
                } else if (methodClass.startsWith("Lcom/mbridge/msdk/widget/FeedbackRadioGroup") && methodName.equals("onLayout")) {
                    return new FeedbackPopupInstrumentor(hookInfo, false);
                }
                // A class qualifies either by exact descriptor or by being assignable to the named
                // interface, which `isAssignableTo` checks on dotted class names, as converted
                // here for both arguments.
                if (methodClass.equals("Lcom/unity3d/services/core/webview/bridge/WebViewBridgeInterface;") ||
                        isAssignableTo(DescriptorUtils.toDottedClassName("Lcom/unity3d/ads/adplayer/model/WebViewBridgeInterface;"), DescriptorUtils.toDottedClassName(methodClass))) {
                    if (methodName.equals("<init>")) {
                        return new JsInterfaceConstructionHook(hookInfo, methodClass, false);
                    } else if (PartialRegistry.isJavascriptInterface(hookInfo.method) &&
                            method.equals("handleInvocation(Ljava/lang/String;)")) {
                        // The type and index lists are passed through unchanged to
                        // `ConfigurableInvokeHook`, which decides how they are used.
                        return new ConfigurableInvokeHook(hookInfo, "onHandleInvocation", false, "onHandleInvocation",
                                Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/String;"),
                                Arrays.asList(0, 1));
                    }
                }
                if (methodClass.equals("Lcom/explorestack/iab/mraid/MraidAdView;") && method.equals("closeExpanded()")) {
                    return new BidMachineCloseHook(hookInfo, "BidMachineOnClose", true);
                } else if (methodClass.startsWith("Lcom/explorestack/iab/mraid/MraidView") && method.equals("onExpanded(Lcom/explorestack/iab/mraid/MraidAdView;)")) {
                    return new BidMachineExpandHook2(hookInfo, "BidMachineOnExpanded", true);
                } else if (methodClass.equals("Lio/bidmachine/iab/mraid/MraidAdView;") && method.equals("closeExpanded()")) {
                    return new BidMachineCloseHook(hookInfo, "BidMachineOnClose", true);
                } else if (methodClass.startsWith("Lio/bidmachine/iab/mraid/MraidView") && method.equals("onExpanded(Lio/bidmachine/iab/mraid/MraidAdView;)")) {
                    return new BidMachineExpandHook2(hookInfo, "BidMachineOnExpanded", true);
                } else if (methodClass.startsWith("Lio/bidmachine/iab/mraid/MraidView") &&
                        method.equals("onExpandIntention(Lio/bidmachine/iab/mraid/MraidAdView;Landroid/webkit/WebView;Lio/bidmachine/iab/mraid/MraidOrientationProperties;Z)")) {
                    return new BidMachineExpandHook(hookInfo, "BidMachineOnExpandIntention", true);
                } else if (methodClass.startsWith("Lcom/ironsource/")
                        && PartialRegistry.isJavascriptInterface(hookInfo.method)
                        && method.equals("receiveMessageFromExternal(Ljava/lang/String;)")) {
                    return new ConfigurableInvokeHook(hookInfo, "onReceiveMessageFromExternal", false, "onReceiveMessageFromExternal",
                            Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/String;"),
                            Arrays.asList(0, 1));
                } else if (methodClass.equals("Lnet/pubnative/lite/sdk/vpaid/VideoAdControllerVast;") &&
                        method.equals("buildVideoAdView(Lnet/pubnative/lite/sdk/vpaid/VideoAdView;)")) {
                    return new ConfigurableInvokeHook(hookInfo, "onBindView", false, "onBindView",
                            Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Landroid/view/View;"),
                            Arrays.asList(0, 1));
                } else if (methodClass.equals("Lcom/mbridge/msdk/playercommon/PlayerView;") && methodName.equals("initVFPData")) {
                    return new ConfigurableInvokeHook(hookInfo, "onInitVFPData", false, "onInitVFPData",
                            Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;"),
                            Arrays.asList(0));
                }
                if (methodClass.equals("Lcom/pubmatic/sdk/video/player/POBVastPlayer;")) {
                    if (method.equals("onReadyToPlay(Lcom/pubmatic/sdk/video/player/POBVideoPlayerView;)")) {
                        return new ConfigurableInvokeHook(hookInfo, "onAdReadyToPlay", false, "onAdReadyToPlay",
                                Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/Object;"),
                                Arrays.asList(0, 1));
                    } else if (method.equals("onStart()")) {
                        return new ConfigurableInvokeHook(hookInfo, "onAdStarted", false, "onAdStarted",
                                Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;"),
                                Arrays.asList(0));
                    }
                }
                // `startsWith` is used so nested or derived classes sharing the prefix, such as
                // inner classes named with `$`, also match.
                if (methodClass.startsWith("Lcom/pubmatic/sdk/common/network/POBNetworkHandler")) {
                    if (method.equals("onResponse(Ljava/lang/Object;)")) {
                        return new ConfigurableInvokeHook(hookInfo, "onVolleyGetResponse", false, "onVolleyGetResponse",
                                Arrays.asList("Ljava/lang/String;", "Lcom/android/volley/Response$Listener;", "Ljava/lang/Object;"),
                                Arrays.asList(0, 1));
                    } else if (hookInfo.classDef.getSuperclass() != null &&
                            hookInfo.classDef.getSuperclass().equals("Lcom/android/volley/toolbox/StringRequest;") && methodName.equals("<init>")) {
                        // Volley request constructors are hooked only when the class's direct
                        // superclass is exactly `StringRequest`. The null check covers class
                        // definitions that have no superclass.
                        return new VolleyRequestCtorHook(hookInfo, methodClass, false);
                    }
                }
                if (PartialRegistry.isJavascriptInterface(hookInfo.method) &&
                        hookInfo.method.toString().contains("Lcom/pubmatic/sdk/webrendering/mraid") &&
                        method.equals("nativeCall(Ljava/lang/String;)")) {
                    return new PubmaticNativeCallHook(hookInfo, "nativeCall", false);
                } else if (methodClass.startsWith("Lcom/unity3d/services/core/network/core/CronetClient") &&
                        method.equals("onSucceeded(Lorg/chromium/net/UrlRequest;Lorg/chromium/net/UrlResponseInfo;[B)")) {
                    return new ConfigurableInvokeHook(hookInfo, "onCronetClientGetResponse", false, "onCronetClientGetResponse",
                            Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "[B"),
                            Arrays.asList(2, 3));
                } else if (methodClass.startsWith("Lcom/mbridge/msdk/mbnative/service/net/") &&
                        method.contains("(Ljava/util/List;Lorg/json/JSONObject;)")) {
                    // Matches any method under the package whose parameter list contains this
                    // pair, whatever its name, because `contains` is used on the full key.
                    return new MintegralNativeHook(hookInfo, "mintegralNativeController", true);
                }
                if (methodClass.startsWith("Lcom/chartboost/sdk/impl/")) {
                    if (method.equals("play()")) {
                        return new ChartboostStartHook(hookInfo, "chartboostExoPlayerPlay", true);
                    } else if (method.equals("stop()")) {
                        return new ChartboostCompleteHook(hookInfo, "chartboostExoPlayerStop", true);
                    }
                }
                if (methodClass.startsWith("Lcom/fyber/inneractive/sdk/flow") && method.equals("onCompleted()")) {
                    return new FyberCompleteHook(hookInfo, "fyberExoPlayerCompleted", true);
                } else if (methodClass.equals("Lcom/amazon/device/ads/MraidOpenCommand;") &&
                        method.equals("execute(Lorg/json/JSONObject;Lcom/amazon/device/ads/DTBAdMRAIDController;)")) {
                    return new EventHook(hookInfo, "openUrl", "onMraidOpen", false);
                } else {
                    // The final `else` retries the registry lookup. Any other method that reaches
                    // the end of the enabled-SDK chain returns `createFallback`'s result.
                    return createFallback(hookInfo);
                }
            }
        }
        // Reached when no SDK-specific branch returned: either a generic or rule hook was found,
        // there is no SDK config, or the SDK is disabled.
        return hook;
    }

    /**
     * Builds a `CallbackHook` from a registry rule. An exact rule for the method wins; otherwise
     * the first registered signature whose class is a supertype of the method's class is used; if
     * neither exists the result is null.
     */
    private static MethodInstrumentation createFallback(RewriteContext hookInfo) {
        MethodInstrumentation result;
        ExecutionPair fallback = PartialRegistry.getInstance().findRule(hookInfo.method);
        if (fallback != null) {
            result = new CallbackHook(hookInfo, fallback);
        } else {
            Method method = hookInfo.method;
            String methodClassName = DescriptorUtils.toDottedClassName(method.getDefiningClass());
            String parentClassWithRule = null;
            // first registered signature whose class is a supertype of the method's class
            for (String className : (Iterable<String>) PartialRegistry.getInstance().getSignaturesOfClass(method)) {
                String parentClassName = DescriptorUtils.toDottedClassName(DescriptorUtils.classPartOf(className));
                // Argument order is parent first, then the method's own class, both in dotted
                // form; the method's own class also counts as assignable to itself under the usual
                // meaning of the check.
                if (isAssignableTo(parentClassName, methodClassName)) {
                    parentClassWithRule = className;
                    break;
                }
            }
            if (parentClassWithRule != null) {
                // The rule is looked up again by the full signature string that matched, not by
                // the class part that was tested.
                ExecutionPair parentRule = PartialRegistry.getInstance().findRuleByName(parentClassWithRule);
                result = new CallbackHook(hookInfo, parentRule);
            } else {
                // Null tells `create` that no rule exists, which lets it go on to the SDK-specific
                // hooks.
                result = null;
            }
        }
        return result;
    }

    /**
     * The name depends only on the defining class, the method name and its signature string, so
     * the same method always yields the same `signature`.
     */
    protected String describeMethod(Method method) {
        return buildSafedkName(null, method.getDefiningClass(), method.getName(), DescriptorUtils.methodSignatureString(method));
    }

    private int adjustRegister(int numOfRegisters) {
        int regOffset = AccessFlags.STATIC.isSet(hookInfo.method.getAccessFlags()) ? 0 : 1; // non-static methods also take a register for "this"
        return numOfRegisters + DescriptorUtils.parameterSlotCountOfMethod(hookInfo.method) + regOffset;
    }

    /**
     * Local registers are the total layout minus the parameter registers; it uses
     * `argStartRegister`, so the result matches the generated body only after `buildHook` has set
     * that field.
     */
    @Override
    protected int countLocalRegisters(Method method) {
        return adjustRegister(argStartRegister) - countParamRegisters(method);
    }

    /**
     * Produces the body for the hooked method, or the unchanged original when instrumentation is
     * off. Final so that subclasses customise it only through `emitInvoke` and
     * `getHookRegisterCount`.
     */
    public final MethodImplementation buildHook() {
        MethodImplementation hook;
        if (skipInstrumentation) {
            hook = hookInfo.method.getImplementation();
        } else {

            // Extra registers placed below the arguments. In Dalvik the incoming arguments occupy
            // the last registers, so with 5 extra registers they start at v5.
            final int extraRegisters = getHookRegisterCount();

            argStartRegister = extraRegisters;
            // Example: an instance method with two parameter slots gives 5 + 2 + 1 = 8 registers,
            // with `this` in v5 and the parameters in v6 and v7.
            totalRegisters = adjustRegister(argStartRegister);
            // The emitter gets the same argument start so its register numbering agrees with the
            // invoke range emitted later.
            RegisterLayout emitter = new RegisterLayout(this, hookInfo.method, argStartRegister);
            CodeRewriter rewriter = new CodeRewriter(hookInfo.classDef);

            rewriter.addDebugInfo(hookInfo.sdkPackage, "Execution> " + DescriptorUtils.qualifiedMethodRef(hookInfo.classDef, hookInfo.method));

            // v0 is one of the extra registers below the arguments, so loading the SDK package
            // string never overwrites an incoming argument. It is emitted before `emitInvoke`, so
            // overriding implementations find it already loaded.
            rewriter.add(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));

            emitInvoke(rewriter, emitter, argStartRegister);

            // Every call to `buildHook` records the hook as an execution-stage hook for this class
            // and method, under the SDK package and `label`.
            PackageRegistry.getInstance().recordHook(hookInfo.classDef.getType(), hookInfo.method,
                    hookInfo.sdkPackage, Stage.EXECUTION, label);

            // No try blocks are attached, so any exception from the called method propagates out
            // of the generated body unchanged.
            hook = new ImmutableMethodImplementation(totalRegisters, rewriter.getInstructions(), null, null);
        }
        return hook;
    }

    /**
     * Emits one range invoke of the method named `signature` on the incoming arguments, then moves
     * its result into v2 and returns it. The range starts at the `argStartRegister` field, and its
     * length is the parameter slot count plus one for `this`.
     */
    protected void emitInvoke(CodeRewriter rewriter, RegisterLayout emitter, int argStartRegister) {
        boolean isVirtual = !AccessFlags.STATIC.isSet(hookInfo.method.getAccessFlags());
        // Private instance methods are called with invoke-direct, other instance methods with
        // invoke-virtual, and static methods with invoke-static; all use the range form so any
        // number of argument registers fits.
        boolean Private = AccessFlags.PRIVATE.isSet(hookInfo.method.getAccessFlags());
        List<ImmutableMethodParameter> methodParams = new ArrayList<>();
        int paramIndex = 0;
        for (CharSequence param : hookInfo.method.getParameterTypes()) {
            methodParams.add(new ImmutableMethodParameter(param.toString(), null, "p" + paramIndex));
            paramIndex++;
        }
        // The reference keeps the original defining class, parameter types and return type and
        // only substitutes `signature` as the name, so the call resolves to the method built by
        // `buildMethodDef`.
        ImmutableMethodReference targetRef = new ImmutableMethodReference(hookInfo.method.getDefiningClass(), signature, methodParams, hookInfo.method.getReturnType());
        Opcode invokeOpcode = isVirtual
                ? (Private ? Opcode.INVOKE_DIRECT_RANGE : Opcode.INVOKE_VIRTUAL_RANGE)
                : Opcode.INVOKE_STATIC_RANGE;
        rewriter.add(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(invokeOpcode, this.argStartRegister,
                DescriptorUtils.parameterSlotCountOfMethod(hookInfo.method) + (isVirtual ? 1 : 0), targetRef));

        // v2 lies in the extra-register block below the arguments. If a wide result takes a
        // register pair, v2 and v3 both still sit below v5 with the default register count.
        int moveResultRegister = 2;
        int returnRegister = 2;
        emitMoveResultAt(rewriter, targetRef, scratchRegisters, moveResultRegister, false);
        // The return instruction is chosen by the helper from the original return type, so a void
        // method gets a plain return.
        addReturnInstruction(rewriter, scratchRegisters, hookInfo.method.getReturnType(), returnRegister);
    }

    /**
     * Extra registers reserved below the arguments; subclasses that need more scratch space
     * override this, which shifts `argStartRegister` and `totalRegisters` together.
     */
    protected int getHookRegisterCount() {
        return 5;
    }

    /**
     * Creates the method definition named `signature` that carries the given body. The register
     * count, instructions, try blocks and debug items are all taken from `body`.
     */
    public Method buildMethodDef(MethodImplementation body) {
        Method hook;
        if (skipInstrumentation) {
            hook = null;
        } else {
            boolean hookIsStatic = AccessFlags.STATIC.isSet(hookInfo.method.getAccessFlags());
            boolean hookIsPublic = AccessFlags.PUBLIC.isSet(hookInfo.method.getAccessFlags());
            boolean hookIsProtected = AccessFlags.PROTECTED.isSet(hookInfo.method.getAccessFlags());
            boolean hookIsPrivate = AccessFlags.PRIVATE.isSet(hookInfo.method.getAccessFlags());
            List<ImmutableMethodParameter> methodParams = new ArrayList<>();
            int paramIndex = 0;
            for (CharSequence param : hookInfo.method.getParameterTypes()) {
                methodParams.add(new ImmutableMethodParameter(param.toString(), null, "p" + paramIndex));
                paramIndex++;
            }
            // Only the public, private, protected and static flags are carried over; every other
            // flag of the original, such as final or synchronized, is left off the new method.
            int flags =
                    (hookIsPublic ? AccessFlags.PUBLIC.getValue() : 0) |
                    (hookIsPrivate ? AccessFlags.PRIVATE.getValue() : 0) |
                    (hookIsProtected ? AccessFlags.PROTECTED.getValue() : 0) |
                    (hookIsStatic ? AccessFlags.STATIC.getValue() : 0);
            // Class, return type, annotations and hidden API restrictions come from the original
            // method, while the implementation keeps the register count of the body passed in.
            hook = new ImmutableMethod(hookInfo.method.getDefiningClass(), signature, methodParams, hookInfo.method.getReturnType(), flags,
                    hookInfo.method.getAnnotations(), hookInfo.method.getHiddenApiRestrictions(),
                    new ImmutableMethodImplementation(body.getRegisterCount(), body.getInstructions(), body.getTryBlocks(), body.getDebugItems()));
        }
        // Null when instrumentation is off, so callers must expect that no extra method definition
        // is produced.
        return hook;
    }
}
