/*
 * Emits one configurable call to a static CreativeInfoManager method whose name, parameter types
 * and argument registers are given at construction. Argument positions arrive as offsets from the
 * hooked method's first parameter register. emitInvoke turns them into absolute registers,
 * optionally prepends v0 holding the SDK package, emits the call and then runs
 * InstrumentorBase.emitInvoke.
 */
package belnodor.hooks;

import java.util.ArrayList;
import java.util.List;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

public final class ConfigurableInvokeHook extends InstrumentorBase {
   private boolean useInvokeStatic = true;
   private boolean passSdkPackage = true;
   private boolean useCreativeInfoManager = true;
   private final List parameterTypes = new ArrayList();
   private String methodName = "";
   private String returnType = "V";
   private List argumentRegisters = new ArrayList();
   private int argumentCount = 0;

   public ConfigurableInvokeHook(RewriteContext target, String name, boolean enabled, String methodName, List parameterTypes, List argumentOffsets) {
      super(target, name, false);
      this.parameterTypes.addAll(parameterTypes);
      this.argumentRegisters.addAll(argumentOffsets);
      // The extra one is the v0 slot that emitInvoke prepends for the SDK package; with
      // passSdkPackage set, the count then equals the final list length.
      this.argumentCount = argumentOffsets.size() + 1;
      this.methodName = methodName;
   }

   @Override
   public final void emitInvoke(CodeRewriter writer, RegisterLayout registers, int firstRegister) {
      for(int index = 0; index < this.argumentRegisters.size(); ++index) {
         // Example: offsets [0, 2] with first parameter register 10 become registers [10, 12].
         this.argumentRegisters.set(index, registers.getFirstParamRegister() + ((Integer)this.argumentRegisters.get(index)).intValue());
      }

      if(this.passSdkPackage) {
         writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));
         // Inserting v0 at the front makes the package the first argument, so [10, 12] becomes [0,
         // 10, 12] and argumentCount 3 matches.
         this.argumentRegisters.add(0, Integer.valueOf(0));
      }

      Opcode invokeOpcode = this.useInvokeStatic ? Opcode.INVOKE_STATIC : Opcode.INVOKE_CUSTOM;
      String owner = this.useCreativeInfoManager ? "Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;" : "";
      ImmutableMethodReference reference = new ImmutableMethodReference(owner, this.methodName, this.parameterTypes, this.returnType);
      // A 35c invoke passes at most five registers, each below 16, and uses only the first
      // argumentCount of them. Missing list slots are filled with 1 to 5, which lie past the count
      // and are ignored. So at most four offsets fit alongside the package.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(invokeOpcode, this.argumentCount,
            this.argumentRegisters.size() > 0 ? ((Integer)this.argumentRegisters.get(0)).intValue() : 1,
            this.argumentRegisters.size() > 1 ? ((Integer)this.argumentRegisters.get(1)).intValue() : 2,
            this.argumentRegisters.size() > 2 ? ((Integer)this.argumentRegisters.get(2)).intValue() : 3,
            this.argumentRegisters.size() > 3 ? ((Integer)this.argumentRegisters.get(3)).intValue() : 4,
            this.argumentRegisters.size() > 4 ? ((Integer)this.argumentRegisters.get(4)).intValue() : 5, reference));
      super.emitInvoke(writer, registers, firstRegister);
   }
}
