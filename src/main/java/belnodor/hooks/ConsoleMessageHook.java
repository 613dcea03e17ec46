/*
 * Instruments WebChromeClient.onConsoleMessage so that, ahead of the base class's emission, the
 * method loads the SDK package into v0 and passes it, with the client and the ConsoleMessage, to
 * BrandSafetyUtils.handleOnConsoleMessage.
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
 * Hooks WebChromeClient onConsoleMessage.
 */
public final class ConsoleMessageHook extends FeedbackInstrumentorBase {

    /**
     * Only the label string is given to the base class; no signature is supplied.
     */
    public ConsoleMessageHook(RewriteContext instrumentor) {
        super(instrumentor, false, "WebChromeClient onConsoleMessage");
    }

    /**
     * Three registers are passed: v0, p0 and p1, the last two taken from the first parameter
     * register; slots 4 and 5 are unused. Example: if p0 sits in v3, the call reads v0, v3 and v4.
     */
    @Override
    public final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int returnRegNum) {
        // [p0 => arg0 -> WebChromeClient instance][p1 => arg1 -> consoleMessage]

        // const-string v0, "appKey"
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));

        // invoke-static {v0, p0, p1}, BrandSafetyUtils->handleOnConsoleMessage(Ljava/lang/String;Landroid/webkit/WebChromeClient;Landroid/webkit/ConsoleMessage;)V
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC,
                3,
                0,
                reg.getFirstParamRegister(),
                1 + reg.getFirstParamRegister(),
                4,
                5,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "handleOnConsoleMessage", Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebChromeClient;", "Landroid/webkit/ConsoleMessage;"), "V")
        ));

        // The report is emitted first, so it runs before the code the base class adds.
        super.emitInvoke(codeRewriter, reg, returnRegNum);
    }
}
