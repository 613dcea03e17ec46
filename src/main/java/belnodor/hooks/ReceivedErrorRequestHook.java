/*
 * Reports a WebView load error in its request form: the SDK package in v0, the WebView, the
 * WebResourceRequest and the WebResourceError go to BrandSafetyUtils.onWebViewReceivedError before
 * the base class's emission.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import java.util.Arrays;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

/**
 * Reports WebView load errors (request variant) to BrandSafetyUtils.
 */
public final class ReceivedErrorRequestHook extends InstrumentorBase {


    public ReceivedErrorRequestHook(RewriteContext instrumentor, String signature, boolean doesSignatureHavePackageName) {
        // Third base argument is false; the boolean parameter is not forwarded.
        super(instrumentor, signature, false);
    }

    /**
     * Count 4 passes v0, p1, p2 and p3; the trailing 3 only fills the unused fifth slot. Example:
     * with p0 in v4, the request is read from v6 and the error from v7.
     */
    @Override
    public final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int numOfRegs) {
        // [p0 = arg0 -> WebViewClient instance][p1 = arg1 -> webView][p2 = arg2 -> request][p3 = arg3 -> webResourceError]

        // const-string v0, "appKey"
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));

        // Same callee name as the error-code hook, but this parameter list of String, WebView,
        // WebResourceRequest and WebResourceError selects a different overload.
        ImmutableMethodReference method = new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
                "onWebViewReceivedError", Arrays.asList("Ljava/lang/String;",
                        "Landroid/webkit/WebView;", "Landroid/webkit/WebResourceRequest;", "Landroid/webkit/WebResourceError;"), "V");
        // invoke-static {v0, p1, p2, p3}, BrandSafetyUtils->onWebViewReceivedError(Ljava/lang/String;Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)V
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC,
                4,
                0,
                1 + reg.getFirstParamRegister(),
                2 + reg.getFirstParamRegister(),
                3 + reg.getFirstParamRegister(),
                3,
                method));

        // The base class's code follows the report.
        super.emitInvoke(codeRewriter, reg, numOfRegs);
    }
}
