/*
 * Injects a static call to CreativeInfoManager.onVideoStart(String, Object, String) that passes
 * the SDK package, the value in the hooked method's first parameter register and a fixed player
 * label, then defers to InstrumentorBase.emitInvoke.
 */
package belnodor.hooks;

import java.util.Arrays;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

public final class ChartboostStartHook extends InstrumentorBase {
   public ChartboostStartHook(RewriteContext target, String name, boolean enabled) {
      super(target, name, true);
   }

   @Override
   public final void emitInvoke(CodeRewriter writer, RegisterLayout registers, int firstRegister) {
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 1, new ImmutableStringReference("chartboost exo-player")));
      // Count 3 takes the operands in order: v0 as the package String, the first parameter
      // register as the Object, and v1 as the label, while 3 and 4 are ignored. All three
      // registers must be below 16, since this format stores each in four bits.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, registers.getFirstParamRegister(), 1, 3, 4, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onVideoStart", Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/String;"), "V")));
      super.emitInvoke(writer, registers, firstRegister);
   }
}
