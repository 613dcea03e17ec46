/*
 * Calls BrandSafetyUtils.onMraidWasExpanded with only the SDK package, then hands over to the base
 * class; no argument of the hooked method is read.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

import java.util.Arrays;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

public final class MraidWasExpandedHook extends InstrumentorBase {
    public MraidWasExpandedHook(RewriteContext instrumentorsGenerator, String eventName, boolean recursive) {
        // The third base argument is false whatever recursive holds.
        super(instrumentorsGenerator, eventName, false);
    }

    @Override
    public final void emitInvoke(CodeRewriter codeHookBuilder, RegisterLayout context, int hookOffset) {
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(this.hookInfo.sdkPackage)));
        // Count 1 passes just v0, set one instruction earlier; the other numbers are ignored.
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 1, 0, 2, 3, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onMraidWasExpanded", Arrays.asList(new String[]{"Ljava/lang/String;"}), "V")));
        super.emitInvoke(codeHookBuilder, context, hookOffset);
    }
}
