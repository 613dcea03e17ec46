/*
 * Adds a static CreativeInfoManager.onVideoCompleted(String, String) call carrying the SDK package
 * and a fixed player label ahead of whatever InstrumentorBase.emitInvoke produces.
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

public final class FyberCompleteHook extends InstrumentorBase {
   public FyberCompleteHook(RewriteContext target, String name, boolean enabled) {
      super(target, name, true);
   }

   @Override
   public final void emitInvoke(CodeRewriter writer, RegisterLayout registers, int firstRegister) {
      // The first argument, the SDK package name, goes into v0.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));
      // The second argument, the player label, goes into v1.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 1, new ImmutableStringReference("fyber exo-player")));
      // With a count of 2, only v0 and v1 are passed, matching the two String parameters; operands
      // 3, 4 and 5 are placeholders that the count excludes.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 0, 1, 3, 4, 5, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onVideoCompleted", Arrays.asList("Ljava/lang/String;", "Ljava/lang/String;"), "V")));
      super.emitInvoke(writer, registers, firstRegister);
   }
}
