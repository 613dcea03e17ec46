/*
 * Builds a hook body that forwards the receiver and all arguments to the private overload
 * StatsEventConstructorBuilder adds, with a trailing null StatsEvent. It then reports the receiver
 * to CreativeInfoManager.onMaxAdViewCreated together with the ad format and ad unit id, read
 * through the receiver's own getters. The body ends with return-void, so nothing else runs after
 * the report.
 */
package belnodor.hooks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;

import belnodor.debug.Debugger;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import belnodor.descriptor.DescriptorUtils;

public final class MaxAdViewCreatedHook extends StatsEventConstructorBuilder {
   public MaxAdViewCreatedHook(RewriteContext target) {
      super(target);
   }

   @Override
   protected final void emitInvoke(CodeRewriter writer, RegisterLayout registers, int firstRegister) {
      List parameters = new ArrayList();
      List parameterTypes = hookInfo.method.getParameterTypes();
      // v0 gets the receiver; the copies use move/16 forms, whose 16-bit source register can reach
      // firstRegister and above.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction32x(Opcode.MOVE_OBJECT_16, 0, firstRegister));
      int index = 0;
      int register = 1;
      while(index < parameterTypes.size()) {
         String type = ((CharSequence)parameterTypes.get(index)).toString();
         Opcode move = Opcode.MOVE_OBJECT_16;
         // Wide types need move-wide and take two registers, other primitives need a plain move,
         // and anything else is moved as an object reference.
         if(Debugger.isWideType(type)) {
            move = Opcode.MOVE_WIDE_16;
         } else if(Debugger.isPrimitiveType(type)) {
            move = Opcode.MOVE_16;
         }

         // Parameter slot n moves from firstRegister + n to vn. Example for (Context, long): the
         // Context goes from firstRegister+1 to v1 and the long pair from firstRegister+2 to
         // v2-v3, leaving register at 4.
         writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction32x(move, register, firstRegister + register));
         parameters.add(new ImmutableMethodParameter(type, null, "p" + register));
         if(Debugger.isWideType(type)) {
            register++;
         }

         index++;
         register++;
      }

      parameters.add(new ImmutableMethodParameter("Lcom/safedk/android/analytics/events/base/StatsEvent;", null, "p" + register));
      // const/4 can only address v0 to v15, so firstRegister must be at most 16; the last register
      // of the range becomes the null StatsEvent.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, firstRegister - 1, 0));
      // The range is v0 to v(firstRegister-1), so firstRegister must be one past the StatsEvent
      // slot; in the (Context, long) example firstRegister is 5 and the call gets v0 to v4.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(Opcode.INVOKE_DIRECT_RANGE, 0, firstRegister, new ImmutableMethodReference(hookInfo.method.getDefiningClass(), "<init>", parameters, "V")));
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(DescriptorUtils.methodSignatureString(hookInfo.method))));
      // Calls getAdFormat on the receiver, which is still in firstRegister, and keeps the result
      // in v0.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_VIRTUAL, 1, firstRegister, 0, 0, 0, 0, new ImmutableMethodReference(hookInfo.method.getDefiningClass(), "getAdFormat", (Iterable)null, "Lcom/applovin/mediation/MaxAdFormat;")));
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 0));
      // The result of getAdUnitId goes to v1.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_VIRTUAL, 1, firstRegister, 0, 0, 0, 0, new ImmutableMethodReference(hookInfo.method.getDefiningClass(), "getAdUnitId", (Iterable)null, "Ljava/lang/String;")));
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 1));
      // Passes the receiver as the MaxAdView, v0 as the format and v1 as the ad unit id;
      // firstRegister must be below 16 to fit this format.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, firstRegister, 0, 1, 4, 5, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onMaxAdViewCreated", Arrays.asList("Lcom/applovin/mediation/ads/MaxAdView;", "Lcom/applovin/mediation/MaxAdFormat;", "Ljava/lang/String;"), "V")));
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));
   }
}
