/*
 * Reports a state change through BrandSafetyUtils.onMobileFuseSetState, passing one parameter
 * register as a String, before the base class emits its part of the block.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

import java.util.Collections;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

public final class MobileFuseSetStateHook extends InstrumentorBase {
    public MobileFuseSetStateHook(RewriteContext instrumentorsGenerator, String eventName, boolean recursive) {
        // The third base argument is true regardless of recursive.
        super(instrumentorsGenerator, eventName, true);
    }

    @Override
    public final void emitInvoke(CodeRewriter codeHookBuilder, RegisterLayout context, int hookOffset) {
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(this.hookInfo.sdkPackage)));
        // Count 1 passes only first+1, which the called method takes as a String; the remaining
        // numbers fall outside the count.
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 1, context.getFirstParamRegister() + 1, 2, 3, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onMobileFuseSetState", Collections.singletonList("Ljava/lang/String;"), "V")));
        super.emitInvoke(codeHookBuilder, context, hookOffset);
    }
}
