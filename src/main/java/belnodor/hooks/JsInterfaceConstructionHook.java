package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import belnodor.debug.Debugger;

/**
 * Replaces a constructor body with a call to the overload that takes an extra StatsEvent,
 * then reports the constructed instance to CreativeInfoManager.
 */
public final class JsInterfaceConstructionHook extends StatsEventConstructorBuilder {

    public JsInterfaceConstructionHook(RewriteContext instrumentor, String signature, boolean doesSignatureHavePackageName) {
        super(instrumentor, false);
    }

    /**
     * The constructor's arguments are copied down to v0 and up, and a null StatsEvent is added
     * last. The constructor then delegates to the overload that takes the StatsEvent, and finally
     * reports the new instance. The incoming this sits at v(numOfRegs). const/4 accepts only a
     * four-bit target, so numOfRegs - 1 must not exceed 15.
     */
    @Override
    protected final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int numOfRegs) {
        // These are the delegated constructor's parameter types in order, ending with StatsEvent.
        List<ImmutableMethodParameter> registerInitializations = new ArrayList<ImmutableMethodParameter>();
        List<? extends CharSequence> constructorParamsTypes = hookInfo.method.getParameterTypes();

        // Moving "this" (into v0)
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction32x(Opcode.MOVE_OBJECT_16, 0, numOfRegs));

        // Moving all arguments into new registers (v1, v2, v3...)
        int currentRegister = 1;
        // The argument in copy slot n is read from v(numOfRegs + n). A wide argument advances n by
        // 2.
        for (int i = 0; i < constructorParamsTypes.size(); i++) {

            String currentType = constructorParamsTypes.get(i).toString();
            // The /16 moves take 16-bit register numbers on both sides, so incoming registers
            // above 255 can still be read.
            Opcode moveCommand = Opcode.MOVE_OBJECT_16; // The default move command, will be used unless we find otherwise

            // Wide and other primitive types need their own move command
            if (Debugger.isWideType(currentType)) {
                moveCommand = Opcode.MOVE_WIDE_16;
            } else if (Debugger.isPrimitiveType(currentType)) {
                moveCommand = Opcode.MOVE_16;
            }

            // Adding the move command into new (generated) register
            codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction32x(moveCommand, currentRegister, (numOfRegs + currentRegister)));

            // Adding the new (generated) register to the parameter list of the delegated constructor
            registerInitializations.add(new ImmutableMethodParameter(currentType, null, "p" + currentRegister));

            // A wide param takes two registers, any other param takes one
            int registerIncrementation = 1;
            // A long or double fills two consecutive registers. Skipping one keeps the next
            // argument aligned with its incoming position.
            if (Debugger.isWideType(currentType)) {
                registerIncrementation = 2;
            }

            currentRegister = currentRegister + registerIncrementation;
        }
        // Trailing StatsEvent parameter of the delegated constructor
        registerInitializations.add(new ImmutableMethodParameter("Lcom/safedk/android/analytics/events/base/StatsEvent;", null, "p" + currentRegister));

        // The StatsEvent argument is passed as null
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, numOfRegs - 1, 0));

        // The range v0 to v(numOfRegs - 1) must hold exactly this, the copied arguments and the
        // null. For example, with (Context, long): this is v0, the Context is v1, the long is v2
        // and v3, and the null is v4, so numOfRegs must be 5.
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(Opcode.INVOKE_DIRECT_RANGE,
                0, // The first register of the range
                numOfRegs, // The number of registers in the range
                new ImmutableMethodReference(hookInfo.method.getDefiningClass(), "<init>", registerInitializations, "V")
        ));

        // v0 is reused for the app key only after the delegated call. The constructed object is
        // still in v(numOfRegs), because the copies never overwrite it.
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));

        // This passes v0 and v(numOfRegs). The five-slot invoke form takes four-bit registers, so
        // numOfRegs must not exceed 15.
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 0, numOfRegs, 3, 4, 5,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onWebviewInterfaceConstruction", Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;"), "V")));

        // Control that reaches this point leaves the constructor here.
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));

    }


}
