/*
 * Instruments a WebViewClient response method. The base class's emission is written first without
 * its final instruction. A new block then loads the SDK package into v0, calls
 * CreativeInfoManager.onWebViewResponse with the WebView, the url and the WebResourceResponse held
 * in v2, and hands the call's result to emitMoveResultAt.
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
 * Hook onWebViewResponse
 */
public final class ResponseHook extends FeedbackInstrumentorBase {

    public ResponseHook(RewriteContext instrumentor, String signature, boolean doesSignatureHavePackageName) {
        super(instrumentor, false);
        // Sets the inherited signature after the base constructor, which received none.
        this.signature = signature;
    }

    /**
     * Count 4 passes v0, p1, p2 and v2; 5 is an unused slot. Example: with p0 in v4, the WebView
     * is read from v5 and the url from v6.
     */
    @Override
    public final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int returnRegNum) {
        // [p0 => arg0 -> WebViewClient instance][p1 => arg1 -> webView][p2 => arg2 -> url]

        super.emitInvoke(codeRewriter, reg, returnRegNum);
        // the base's return would end the method before the report
        codeRewriter.removeLastInstruction();

        // The report goes into a fresh block after the base's code, which now has no final
        // instruction.
        codeRewriter.startBlock();

        //const-string v0, "appKey"
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));

        // Unlike the void reporting calls, this callee returns a WebResourceResponse, so its
        // result is captured rather than dropped.
        ImmutableMethodReference method = new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                "onWebViewResponse", Arrays.asList("Ljava/lang/String;",
                    "Landroid/webkit/WebView;", "Ljava/lang/String;", "Landroid/webkit/WebResourceResponse;"), "Landroid/webkit/WebResourceResponse;");

        // invoke-static {v0, p1, p2, v2}, CreativeInfoManager->onWebViewResponse(Ljava/lang/String;Landroid/webkit/WebView;Ljava/lang/String;Landroid/webkit/WebResourceResponse;)Landroid/webkit/WebResourceResponse;
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC,
                4,
                0,
                reg.getFirstParamRegister() + 1,
                reg.getFirstParamRegister() + 2,
                2,
                5,
                method));

        // Register 2 is given to emitMoveResultAt with the flag true; it is the same register that
        // carried the response into the call.
        emitMoveResultAt(codeRewriter, method, scratchRegisters, 2, true);
    }
}
