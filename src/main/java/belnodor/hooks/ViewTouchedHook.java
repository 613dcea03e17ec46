/*
 * Reports a touch to CreativeInfoManager.onViewTouched with the SDK package and two arguments of
 * the hooked method, then lets the base class emit the rest of the block.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

import java.util.Arrays;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

public final class ViewTouchedHook extends InstrumentorBase {
    public ViewTouchedHook(RewriteContext instrumentorsGenerator, String eventName, boolean recursive) {
        // The third base argument is false whatever recursive holds.
        super(instrumentorsGenerator, eventName, false);
    }

    @Override
    public final void emitInvoke(CodeRewriter codeHookBuilder, RegisterLayout context, int hookOffset) {
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(this.hookInfo.sdkPackage)));
        // Count 3 passes v0, first+1 as the View and first+2 as the MotionEvent. No move-result
        // follows, so the boolean the call returns is dropped.
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, context.getFirstParamRegister() + 1, context.getFirstParamRegister() + 2, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onViewTouched", Arrays.asList(new String[]{"Ljava/lang/String;", "Landroid/view/View;", "Landroid/view/MotionEvent;"}), "Z")));
        super.emitInvoke(codeHookBuilder, context, hookOffset);
    }
}
