/*
 * Instruments WebChromeClient.onCreateWindow in two parts. The base class's emission is written
 * first with its final instruction dropped. A new block then loads the SDK package into v0,
 * reports the WebView, the resultMsg and the boolean in v2 to
 * BrandSafetyUtils.onWebChromeClientCreateWindow, and returns v2 as the method's result.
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
 * Hook WebChromeClient onCreateWindow method
 */
public final class CreateWindowHook extends FeedbackInstrumentorBase {

    public CreateWindowHook(RewriteContext instrumentor) {
        super(instrumentor, false, "WebChromeClient onCreateWindow");
    }

    /**
     * Register count 4 selects v0, p1, p4 and v2, and slot 5 is unused. Example: with p0 in v5,
     * the WebView is read from v6 and the Message from v9.
     */
    @Override
    public final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int returnRegNum) {
        // [p0 = this][p1 = webView][p4 = resultMsg]

        super.emitInvoke(codeRewriter, reg, returnRegNum);
        // the base's return would end the method before the report
        codeRewriter.removeLastInstruction();

        // The report goes into a fresh block placed after the base's code, so it runs once that
        // code has finished.
        codeRewriter.startBlock();

        // const-string v0, "appKey"
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));

        // invoke-static {v0, p1, p4, v2}, BrandSafetyUtils->onWebChromeClientCreateWindow(Ljava/lang/String;Landroid/webkit/WebView;Landroid/os/Message;Z)V
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC,
                4,
                0,
                1 + reg.getFirstParamRegister(),
                4 + reg.getFirstParamRegister(),
                2,
                5,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onWebChromeClientCreateWindow", Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Landroid/os/Message;", "Z"), "V")
        ));

        // Returns register 2 as a boolean, the same register passed as the fourth argument, so the
        // caller receives the value that was reported.
        addReturnInstruction(codeRewriter, scratchRegisters, "Z", 2);
    }
}
