/*
 * Reuses the base hook's instructions but drops the final one, inserts
 * `CreativeInfoManager.onFeedbackPopup(sdkPackage)`, and then ends with a return built by
 * `addReturnInstruction`.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import java.util.Arrays;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

public final class FeedbackPopupInstrumentor extends FeedbackInstrumentorBase {

    public FeedbackPopupInstrumentor(RewriteContext ci, boolean isSupport) {
        // `isSupport` is not used; false is always passed to the base.
        super(ci, false);
    }

    @Override
    public final void emitInvoke(CodeRewriter mi, RegisterLayout methodInfo, int initialRegCount) {
        super.emitInvoke(mi, methodInfo, initialRegCount);
        // Without this removal, the base's final instruction would come before the popup call and
        // the new return.
        mi.removeLastInstruction();
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));
        ImmutableMethodReference onFeedbackPopup = new ImmutableMethodReference(
                "Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onFeedbackPopup",
                Arrays.asList("Ljava/lang/String;"), "V");
        // With a count of 1, only v0, holding the SDK package, is passed; registers 2 to 5 are
        // ignored.
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 1, 0, 2, 3, 4, 5, onFeedbackPopup));
        addReturnInstruction(mi, scratchRegisters, hookInfo.method.getDefiningClass(), 2);
    }
}
