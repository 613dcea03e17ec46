/*
 * Moves a hooked method's code into a new private constructor of the same class, which takes the
 * original parameters plus a trailing StatsEvent. buildMethodDef assembles that constructor: a log
 * line, prologue, target call, parameter moves and a marker, then padding and the original
 * instructions, with try blocks and debug items shifted to match. emitInvoke emits the forwarding
 * side, copying the receiver and arguments into a low register range, adding a null StatsEvent and
 * calling the constructor. Subclasses override emitInvoke to add calls after that.
 */
package belnodor.hooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;

import belnodor.debug.Debugger;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import belnodor.R.SdkRegistry;
import belnodor.descriptor.DescriptorUtils;

public class StatsEventConstructorBuilder extends MethodInstrumentation {
   /**
    * Parameter slots of the hooked method plus one; the hook asks for one more register than this.
    */
   private int parameterRegisterCount;

   public StatsEventConstructorBuilder(RewriteContext target) {
      this(target, true);
   }

   public StatsEventConstructorBuilder(RewriteContext target, boolean enabled) {
      super(target);
      this.parameterRegisterCount = DescriptorUtils.parameterSlotCountOfMethod(hookInfo.method) + 1;
   }

   @Override
   public final Method buildMethodDef(MethodImplementation body) {
      List parameters = new ArrayList();
      int register = 1;
      // Names follow register slots, not parameter index: (int, long, Object) gets p1, p2 and p4,
      // and the StatsEvent becomes p5.
      for(CharSequence parameterType : (List<CharSequence>)hookInfo.method.getParameterTypes()) {
         String type = parameterType.toString();
         int nextRegister = register + 1;
         String name = "p" + register;
         parameters.add(new ImmutableMethodParameter(type, null, name));
         if(Debugger.isWideType(parameterType.toString())) {
            nextRegister++;
         }
         register = nextRegister;
      }

      String statsEventName = "p" + register;
      parameters.add(new ImmutableMethodParameter("Lcom/safedk/android/analytics/events/base/StatsEvent;", null, statsEventName));
      String definingClass = hookInfo.method.getDefiningClass();
      // This signature is the inherited member, not the local of the same name declared further
      // down, whose scope starts only at its declaration.
      String hookMethodName = signature;
      int privateFlag = AccessFlags.PRIVATE.getValue();
      // The new method is a private constructor, matching the <init> name that describeMethod
      // returns.
      int accessFlags = AccessFlags.CONSTRUCTOR.getValue() | privateFlag;
      ClassDef classDef = hookInfo.classDef;
      CodeRewriter writer = new CodeRewriter(classDef);
      Method method = hookInfo.method;
      RegisterLayout registers = new RegisterLayout(this, method, 1);
      String signature = DescriptorUtils.methodSignatureString(hookInfo.method);
      writer.addLog(SdkRegistry.getInstance().getAdapterClass(hookInfo.sdkPackage), "Execution> " + signature);
      writer.addPrologue();
      writer.addTargetCall(hookInfo.classDef.getType(), hookInfo.method.getName(), hookInfo.method.getDefiningClass(), registers.getRegisterCount());
      writer.addParameterMoves(hookInfo.method.getParameters());
      writer.addMarker(0);
      int codeUnits = writer.getCodeUnitCount();
      int remainder = codeUnits % 4;
      // pad to a 4-unit boundary before appending the original instructions
      int offset = codeUnits + writer.addPadding(remainder != 0 ? 4 - remainder : 0);
      writer.addInstructions(body.getInstructions(), registers.getRegisterCount());
      // The frame size is the layout's registers, plus the original body's registers, plus one
      // more.
      int registerCount = registers.getRegisterCount() + body.getRegisterCount() + 1;
      List instructions = writer.getInstructions();
      // Shifting by offset keeps try ranges and debug positions pointing at the original
      // instructions after they have moved down.
      List tryBlocks = offsetTryBlocks(body.getTryBlocks(), offset);
      Iterable debugItems = offsetDebugItems(body.getDebugItems(), offset);
      ImmutableMethodImplementation implementation = new ImmutableMethodImplementation(registerCount, instructions, tryBlocks, debugItems);
      return new ImmutableMethod(definingClass, hookMethodName, parameters, "V", accessFlags, (Set)null, (Set)null, implementation);
   }

   @Override
   protected final int getHookRegisterCount() {
      // Example: three parameter slots give parameterRegisterCount 4 and a hook count of 5.
      return this.parameterRegisterCount + 1;
   }

   @Override
   protected final int countLocalRegisters(Method method) {
      // Locals are the implementation's registers minus the parameter registers; for example, 10
      // in total with 3 parameter registers leaves 7.
      return method.getImplementation().getRegisterCount() - this.countParamRegisters(method);
   }

   @Override
   protected void emitInvoke(CodeRewriter writer, RegisterLayout registers, int firstRegister) {
      List parameters = new ArrayList();
      List parameterTypes = hookInfo.method.getParameterTypes();
      // Copies the receiver to v0 so the direct call can use the contiguous range from v0 upward.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction32x(Opcode.MOVE_OBJECT_16, 0, firstRegister));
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

         // Slot n is copied from firstRegister + n; wide values occupy two slots, hence the extra
         // increment below.
         writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction32x(move, register, firstRegister + register));
         parameters.add(new ImmutableMethodParameter(type, null, "p" + register));
         if(Debugger.isWideType(type)) {
            register++;
         }

         index++;
         register++;
      }

      parameters.add(new ImmutableMethodParameter("Lcom/safedk/android/analytics/events/base/StatsEvent;", null, "p" + register));
      // Puts the null StatsEvent in the top register of the range; with const/4 that register must
      // be 15 or lower.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, firstRegister - 1, 0));
      // The range v0 to v(firstRegister-1) holds the receiver, the arguments and the null, so
      // firstRegister must equal that slot count exactly, as in 3 for one Object parameter.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(Opcode.INVOKE_DIRECT_RANGE, 0, firstRegister, new ImmutableMethodReference(hookInfo.method.getDefiningClass(), "<init>", parameters, "V")));
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(DescriptorUtils.methodSignatureString(hookInfo.method))));
      // Ends the hook body here; overriding subclasses emit their own calls before their own
      // return-void.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));
   }

   @Override
   protected final String describeMethod(Method method) {
      return "<init>";
   }
}
