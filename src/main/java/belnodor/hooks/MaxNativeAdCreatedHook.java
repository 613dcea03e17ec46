package belnodor.hooks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationTarget;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;

import belnodor.debug.Debugger;
import belnodor.dex.Opcode;
import belnodor.instructions.InstructionFactory;
import belnodor.model.SimpleParameter;
import belnodor.references.MethodReference;
import belnodor.references.StringReference;
import belnodor.descriptor.DescriptorUtils;

/**
 * Replaces the target constructor with a stub that forwards to the StatsEvent constructor with a
 * null event. The stub then passes the constructed view to
 * CreativeInfoManager.onMaxNativeAdCreated.
 */
public final class MaxNativeAdCreatedHook extends StatsEventConstructorBuilder {
   public MaxNativeAdCreatedHook(InstrumentationTarget target) {
      super(target);
   }

   @Override
   protected final void emitInvoke(CodeRewriter writer, RegisterLayout registers, int firstRegister) {
      List parameters = new ArrayList();
      List parameterTypes = target.method.getParameterTypes();
      writer.addInstruction(InstructionFactory.instruction32x(Opcode.MOVE_OBJECT_16, 0, firstRegister));
      int register = 1;
      int index = 0;
      while(index < parameterTypes.size()) {
         String type = ((CharSequence)parameterTypes.get(index)).toString();
         Opcode move = Opcode.MOVE_OBJECT_16;
         if(Debugger.isWideType(type)) {
            move = Opcode.MOVE_WIDE_16;
         } else if(Debugger.isPrimitiveType(type)) {
            move = Opcode.MOVE_16;
         }

         writer.addInstruction(InstructionFactory.instruction32x(move, register, firstRegister + register));
         parameters.add(new SimpleParameter(type, null, "p" + register));
         if(Debugger.isWideType(type)) {
            register++;
         }

         index++;
         register++;
      }

      parameters.add(new SimpleParameter("Lcom/safedk/android/analytics/events/base/StatsEvent;", null, "p" + register));
      // const/4 with value 0 supplies null for the StatsEvent. Format 11n needs firstRegister - 1
      // below 16.
      writer.addInstruction(InstructionFactory.instruction11n(Opcode.CONST_4, firstRegister - 1, 0));
      writer.addInstruction(InstructionFactory.instruction3rc(Opcode.INVOKE_DIRECT_RANGE, 0, firstRegister, new MethodReference(target.method.getDefiningClass(), "<init>", parameters, "V")));
      writer.addInstruction(InstructionFactory.instruction21c(Opcode.CONST_STRING, 0, new StringReference(DescriptorUtils.methodSignatureString(target.method))));
      MethodReference created = new MethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onMaxNativeAdCreated", Arrays.asList("Lcom/applovin/mediation/nativeAds/MaxNativeAdView;"), "V");
      // firstRegister still holds the receiver, which is now constructed. With a count of one,
      // registers 2 to 5 are not read.
      writer.addInstruction(InstructionFactory.instruction35c(Opcode.INVOKE_STATIC, 1, firstRegister, 2, 3, 4, 5, created));
      // Returning here keeps any code the base class would append out of the stub.
      writer.addInstruction(InstructionFactory.instruction10x(Opcode.RETURN_VOID));
   }
}
