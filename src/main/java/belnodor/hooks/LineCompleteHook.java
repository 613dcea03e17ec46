/*
 * Prepends a static call to CreativeInfoManager.onVideoCompleted(String, String), passing the SDK
 * package and a fixed player label, to the code InstrumentorBase.emitInvoke emits.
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

public final class LineCompleteHook extends InstrumentorBase {
   public LineCompleteHook(RewriteContext target, String name, boolean enabled) {
      // Passes false as the third base argument, where the Chartboost and Fyber hooks pass true.
      super(target, name, false);
   }

   @Override
   public final void emitInvoke(CodeRewriter writer, RegisterLayout registers, int firstRegister) {
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));
      // v0 and v1 now hold the two String arguments.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 1, new ImmutableStringReference("line exo-player")));
      // Count 2 passes just v0 and v1; the remaining operands are not read.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 0, 1, 3, 4, 5, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onVideoCompleted", Arrays.asList("Ljava/lang/String;", "Ljava/lang/String;"), "V")));
      super.emitInvoke(writer, registers, firstRegister);
   }
}
