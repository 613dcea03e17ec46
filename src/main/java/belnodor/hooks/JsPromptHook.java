/*
 * Instruments WebChromeClient.onJsPrompt so that, before the base class's emission, the method
 * loads the SDK package into v0 and calls BrandSafetyUtils.handleOnJsPrompt with the WebView, url,
 * message, default value and JsPromptResult.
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
 * Hooks WebChromeClient onJsPrompt.
 */
public final class JsPromptHook extends FeedbackInstrumentorBase {

    /**
     * No signature is passed; the label string identifies the hook to the base class.
     */
    public JsPromptHook(RewriteContext instrumentor) {
        super(instrumentor, false, "WebChromeClient onJsPrompt");
    }

    /**
     * All five 35c slots are used. They hold p1 to p5 as offsets 1 to 5 from the first parameter
     * register, in the same order as the five parameter types of the reference. Example: with p0
     * in v2, the call reads v3 through v7.
     */
    @Override
    public final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int returnRegNum) {
        // [p0 => arg0 -> WebChromeClient instance][p1 => arg1 -> Webview][p2 -> String url][p3 -> String message][p4 -> String defaultValue][p5 -> JsPromptResult result]

        // const-string v0, "appKey"
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));

        // invoke-static {p1, p2, p3, p4, p5}, BrandSafetyUtils->handleOnJsPrompt(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Landroid/webkit/JsPromptResult;)V
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC,
                5,
                1 + reg.getFirstParamRegister(),
                2 + reg.getFirstParamRegister(),
                3 + reg.getFirstParamRegister(),
                4 + reg.getFirstParamRegister(),
                5 + reg.getFirstParamRegister(),
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "handleOnJsPrompt", Arrays.asList("Landroid/webkit/WebView;", "Ljava/lang/String;", "Ljava/lang/String;", "Ljava/lang/String;", "Landroid/webkit/JsPromptResult;"), "V")
        ));

        // The report runs first and the base class's code follows it.
        super.emitInvoke(codeRewriter, reg, returnRegNum);
    }
}
