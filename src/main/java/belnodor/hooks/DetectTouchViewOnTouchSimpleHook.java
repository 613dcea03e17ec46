/*
 * Emits the same viewOnTouch report as the variant that takes an event name and a flag, but is
 * built through the two-argument base constructor; the call goes ahead of the base emission.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

import java.util.Arrays;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

public final class DetectTouchViewOnTouchSimpleHook extends InstrumentorBase {
    public DetectTouchViewOnTouchSimpleHook(RewriteContext instrumentorsGenerator, String eventName) {
        super(instrumentorsGenerator, eventName);
    }

    @Override
    protected final void emitInvoke(CodeRewriter codeHookBuilder, RegisterLayout context, int hookOffset) {
        // Count 3 passes v0, first and first+1. v0 is not loaded here, so it carries whatever the
        // block left in it.
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, context.getFirstParamRegister(), context.getFirstParamRegister() + 1, 3, 4, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;", "viewOnTouch", Arrays.asList(new String[]{"Ljava/lang/String;", "Landroid/view/View;", "Landroid/view/MotionEvent;"}), "V")));
        // The base emission follows, so the touch is reported first.
        super.emitInvoke(codeHookBuilder, context, hookOffset);
    }
}
