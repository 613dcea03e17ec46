/*
 * Builds a hook body that copies the receiver and every argument into v0 onward and calls the
 * private overload StatsEventConstructorBuilder adds, with a null StatsEvent appended. It then
 * reports the receiver to CreativeInfoManager.onMaxNativeAdCreated and returns void.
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

public final class MaxNativeAdCreatedHook extends StatsEventConstructorBuilder {
   public MaxNativeAdCreatedHook(RewriteContext target) {
      super(target);
   }

   @Override
   protected final void emitInvoke(CodeRewriter writer, RegisterLayout registers, int firstRegister) {
      List parameters = new ArrayList();
      List parameterTypes = hookInfo.method.getParameterTypes();
      // The receiver is copied from firstRegister to v0, the start of the invoke range.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction32x(Opcode.MOVE_OBJECT_16, 0, firstRegister));
      int register = 1;
      int index = 0;
      // Each parameter slot n is copied from firstRegister + n to vn, using move-wide for wide
      // types and skipping one extra register after them. The names p1, p2 and so on match those
      // buildMethodDef gives the overload.
      while(index < parameterTypes.size()) {
         String type = ((CharSequence)parameterTypes.get(index)).toString();
         Opcode move = Opcode.MOVE_OBJECT_16;
         if(Debugger.isWideType(type)) {
            move = Opcode.MOVE_WIDE_16;
         } else if(Debugger.isPrimitiveType(type)) {
            move = Opcode.MOVE_16;
         }

         writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction32x(move, register, firstRegister + register));
         parameters.add(new ImmutableMethodParameter(type, null, "p" + register));
         if(Debugger.isWideType(type)) {
            register++;
         }

         index++;
         register++;
      }

      parameters.add(new ImmutableMethodParameter("Lcom/safedk/android/analytics/events/base/StatsEvent;", null, "p" + register));
      // Stores 0 in the register just below firstRegister, the slot after the last parameter,
      // which serves as the null StatsEvent argument; const/4 needs it below 16.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, firstRegister - 1, 0));
      // Invokes the overload on v0 through v(firstRegister-1); for a single Object parameter that
      // is v0, v1 and the null in v2, with firstRegister 3.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(Opcode.INVOKE_DIRECT_RANGE, 0, firstRegister, new ImmutableMethodReference(hookInfo.method.getDefiningClass(), "<init>", parameters, "V")));
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(DescriptorUtils.methodSignatureString(hookInfo.method))));
      ImmutableMethodReference created = new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onMaxNativeAdCreated", Arrays.asList("Lcom/applovin/mediation/nativeAds/MaxNativeAdView;"), "V");
      // Count 1 passes only the receiver, as the MaxNativeAdView argument.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 1, firstRegister, 2, 3, 4, 5, created));
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));
   }
}
