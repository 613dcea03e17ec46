/*
 * Reports the start of a page load: the SDK package goes into v0 and, with the WebView and url,
 * into a static call to BrandSafetyUtils.onWebViewPageStarted that precedes the base class's
 * emission.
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
 * Reports started WebView page loads to BrandSafetyUtils.
 */
public final class PageStartedHook extends InstrumentorBase {


    public PageStartedHook(RewriteContext instrumentor, String signature, boolean doesSignatureHavePackageName) {
        // Third base argument is false, as in the other WebViewClient reporting hooks; the boolean
        // parameter is not forwarded.
        super(instrumentor, signature, false);
    }

    /**
     * Count 3 selects v0, p1 and p2, while 4 and 5 fill unused slots. Example: when the first
     * parameter register is v2, the WebView is read from v3 and the url from v4.
     */
    @Override
    public final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int numOfRegs) {
        // [p0 = arg0 -> WebViewClient instance][p1 = arg1 -> webView][p2 = arg2 -> url]

        // const-string v0, "appKey"
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));

        // invoke-static {v0, p1, p2}, BrandSafetyUtils->onWebViewPageStarted
        // (Ljava/lang/String;Landroid/webkit/WebView;Ljava/lang/String;)V
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC,
                3,
                0,
                1 + reg.getFirstParamRegister(),
                2 + reg.getFirstParamRegister(),
                4,
                5,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onWebViewPageStarted", Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Ljava/lang/String;"), "V")
        ));

        // The base class's instructions come after the report.
        super.emitInvoke(codeRewriter, reg, numOfRegs);
    }
}
