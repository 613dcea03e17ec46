/*
 * Reports a WebView load error in its error-code form: before the base class's emission, the SDK
 * package is loaded into v0 and passed, with the WebView, errorCode, description and failingUrl,
 * to BrandSafetyUtils.onWebViewReceivedError.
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
 * Reports WebView load errors (error code variant) to BrandSafetyUtils.
 */
public final class ReceivedErrorHook extends InstrumentorBase {


    public ReceivedErrorHook(RewriteContext instrumentor, String signature, boolean doesSignatureHavePackageName) {
        // Passes false as the third base argument; doesSignatureHavePackageName is not forwarded.
        super(instrumentor, signature, false);
    }

    /**
     * All five 35c slots are used, holding v0 and then p1 to p4 at offsets 1 to 4 from the first
     * parameter register. Example: with p0 in v5, the call reads v0, v6, v7, v8 and v9.
     */
    @Override
    public final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int numOfRegs) {
        // [p0 = arg0 -> WebViewClient instance][p1 = arg1 -> webView]
        // [p2 = arg2 -> errorCode][p3 = arg3 -> description][p4 = arg4 -> failingUrl]

        // const-string v0, "appKey"
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));

        ImmutableMethodReference method = new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
                "onWebViewReceivedError", Arrays.asList("Ljava/lang/String;",
                    "Landroid/webkit/WebView;", "I", "Ljava/lang/String;", "Ljava/lang/String;"), "V");
        // invoke-static {v0, p1, p2, p3, p4}, BrandSafetyUtils->onWebViewReceivedError(Ljava/lang/String;Landroid/webkit/WebView;ILjava/lang/String;Ljava/lang/String;)V
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC,
                5,
                0,
                1 + reg.getFirstParamRegister(),
                2 + reg.getFirstParamRegister(),
                3 + reg.getFirstParamRegister(),
                4 + reg.getFirstParamRegister(),
                method));

        // The report is emitted first, ahead of the base class's code.
        super.emitInvoke(codeRewriter, reg, numOfRegs);
    }
}
