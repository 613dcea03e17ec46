/*
 * Instruments shouldOverrideUrlLoading in its String form. The base class's emission is written
 * first without its final instruction. A new block then loads the SDK package into v0, reports the
 * WebView, the url and the boolean in v2 to BrandSafetyUtils.onShouldOverrideUrlLoading, and
 * returns v2.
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
 * Hook shouldOverrideUrlLoading
 */
public final class UrlLoadingHook extends FeedbackInstrumentorBase {

    public UrlLoadingHook(RewriteContext instrumentor, String signature, boolean doesSignatureHavePackageName) {
        super(instrumentor, false);
        // Sets the inherited signature after the base constructor, which received none.
        this.signature = signature;
    }

    /**
     * Count 4 passes v0, p1, p2 and v2; 5 is an unused slot. Example: with p0 in v3, the WebView
     * is read from v4 and the url from v5.
     */
    @Override
    public final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int returnRegNum) {
        // [p0 => arg0 -> WebViewClient instance][p1 => arg1 -> webView][p2 => arg2 -> url]

        super.emitInvoke(codeRewriter, reg, returnRegNum);
        // the base's return would end the method before the report
        codeRewriter.removeLastInstruction();

        // The report is placed in a fresh block after the base's code.
        codeRewriter.startBlock();

        //const-string v0, "appKey"
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));

        // The final Z parameter takes the boolean from v2; the call returns nothing, so v2 keeps
        // its value for the return below.
        ImmutableMethodReference method = new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
                "onShouldOverrideUrlLoading", Arrays.asList("Ljava/lang/String;",
                "Landroid/webkit/WebView;", "Ljava/lang/String;", "Z"), "V");
        // invoke-static {v0, p1, p2, v2}, BrandSafetyUtils->onShouldOverrideUrlLoading(Ljava/lang/String;Landroid/webkit/WebView;Ljava/lang/String;Z)V
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC,
                4,
                0,
                reg.getFirstParamRegister() + 1,
                reg.getFirstParamRegister() + 2,
                2,
                5,
                method));

        // Returns register 2 as a boolean, the same value that was reported, so the caller's
        // decision matches the report.
        addReturnInstruction(codeRewriter, scratchRegisters, "Z", 2);
    }
}
