/*
 * Emits Dalvik instructions that invoke the static BrandSafetyUtils.onBidMachineOnExpanded,
 * declared with no parameters and a void return, and then hands over to
 * InstrumentorBase.emitInvoke for the rest of the hook.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

/**
 * RewriteContext that calls BrandSafetyUtils.onBidMachineOnExpanded ahead of the code the base class
 * emits.
 */
public final class BidMachineExpandHook2 extends InstrumentorBase {
   public BidMachineExpandHook2(RewriteContext target, String name, boolean enabled) {
      super(target, name, true);
   }

   @Override
   public final void emitInvoke(CodeRewriter writer, RegisterLayout registers, int firstRegister) {
      // Loads the SDK package name of the hooked code into register v0.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));
      // A register count of 0 means no register is passed, so the operands 0 to 5 are ignored;
      // this matches the null parameter list of the reference.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 0, 1, 2, 3, 4, 5, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onBidMachineOnExpanded", (Iterable)null, "V")));
      super.emitInvoke(writer, registers, firstRegister);
   }
}
