/*
 * Instruments the request-based WebViewClient response method. The base class's emission is
 * written first without its final instruction. A new block then loads the SDK package into v0 and
 * calls CreativeInfoManager.onWebViewResponseWithHeaders with the WebView, the WebResourceRequest
 * and the response in v2, and passes the call's result to emitMoveResultAt.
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
 * Hook onWebViewResponseWithHeaders
 */
public final class ResponseWithHeadersHook extends FeedbackInstrumentorBase {

    public ResponseWithHeadersHook(RewriteContext instrumentor, String signature, boolean doesSignatureHavePackageName) {
        super(instrumentor, false);
        // Sets the inherited signature after the base constructor, which received none.
        this.signature = signature;
    }

    /**
     * Count 4 passes v0, p1, p2 and v2; the 3 fills the unused fifth slot. Example: with p0 in v4,
     * the WebView is v5 and the WebResourceRequest v6.
     */
    @Override
    public final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int returnRegNum) {
        // [p0 => arg0 -> WebViewClient instance][p1 => arg1 -> webView][p2 => arg2 -> request]

        super.emitInvoke(codeRewriter, reg, returnRegNum);
        // the base's return would end the method before the report
        codeRewriter.removeLastInstruction();

        // The new block holds the report and the result capture, placed after the base's code.
        codeRewriter.startBlock();

        //const-string v0, "appKey"
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));

        // This overload takes a WebResourceRequest where the url variant takes a String, and it
        // returns a WebResourceResponse that the code below captures.
        ImmutableMethodReference method = new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                "onWebViewResponseWithHeaders", Arrays.asList("Ljava/lang/String;",
                    "Landroid/webkit/WebView;", "Landroid/webkit/WebResourceRequest;", "Landroid/webkit/WebResourceResponse;"), "Landroid/webkit/WebResourceResponse;");
        // invoke-static {v0, p1, p2, v2}, CreativeInfoManager->onWebViewResponseWithHeaders(Ljava/lang/String;Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceResponse;)Landroid/webkit/WebResourceResponse;
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC,
                4,
                0,
                reg.getFirstParamRegister() + 1,
                reg.getFirstParamRegister() + 2,
                2,
                3,
                method));

        // Register 1 is the move-result target, which holds the response returned by
        // onWebViewResponseWithHeaders.
        emitMoveResultAt(codeRewriter, method, scratchRegisters, 1, true);
    }
}
