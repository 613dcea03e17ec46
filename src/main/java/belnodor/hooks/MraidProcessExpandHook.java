/*
 * Calls BrandSafetyUtils.onMraidProcessExpand with the SDK package and one argument of the hooked
 * method, then lets the base class emit the rest of the block.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

import java.util.Arrays;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

public final class MraidProcessExpandHook extends InstrumentorBase {
    public MraidProcessExpandHook(RewriteContext instrumentorsGenerator, String eventName, boolean recursive) {
        // The third base argument is false whatever recursive holds.
        super(instrumentorsGenerator, eventName, false);
    }

    @Override
    public final void emitInvoke(CodeRewriter codeHookBuilder, RegisterLayout context, int hookOffset) {
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(this.hookInfo.sdkPackage)));
        // Count 2 passes v0, loaded just above with the SDK package, and first+1 as the second
        // String; 3, 4, 5 are ignored.
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 0, context.getFirstParamRegister() + 1, 3, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onMraidProcessExpand", Arrays.asList(new String[]{"Ljava/lang/String;", "Ljava/lang/String;"}), "V")));
        super.emitInvoke(codeHookBuilder, context, hookOffset);
    }
}
