/*
 * Reports a hooked call to a BrandSafetyUtils static method whose name is set per instance. The
 * report carries the SDK package, two arguments of the hooked method and the event label, and the
 * method then returns the hooked method's result. The base class emits its block first. Its
 * trailing return is dropped, the report is appended, and a fresh return is added.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

import java.util.Arrays;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

public final class BrandSafetyStringHook extends FeedbackInstrumentorBase {
    /**
     * Name of the BrandSafetyUtils method to call; the called method must take (String, String,
     * Object, String) and return void.
     */
    private final String methodName;

    public BrandSafetyStringHook(RewriteContext instrumentorsGenerator, String eventName, String methodName, boolean recursive) {
        super(instrumentorsGenerator, false);
        this.label = eventName;
        this.methodName = methodName;
    }

    @Override
    public final void emitInvoke(CodeRewriter codeHookBuilder, RegisterLayout context, int hookOffset) {
        super.emitInvoke(codeHookBuilder, context, hookOffset);
        // the base's return would end the method before the report
        codeHookBuilder.removeLastInstruction();
        codeHookBuilder.startBlock();
        // v0 gets the SDK package and v5 the event label, which are the first and last arguments
        // of the report.
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(this.hookInfo.sdkPackage)));
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 5, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(this.label)));
        org.jf.dexlib2.immutable.reference.ImmutableMethodReference methodReference = new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", this.methodName, Arrays.asList(new String[]{"Ljava/lang/String;", "Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/String;"}), "V");
        // Count 4 passes v0, then the parameter at first+2 as the second String, then the
        // parameter at first+1 as the Object, then v5; the trailing 5 falls outside the count.
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 4, 0, context.getFirstParamRegister() + 2, context.getFirstParamRegister() + 1, 5, 5, methodReference));
        // Re-adds a return of the hooked method's return type, so the block still ends after the
        // report has run.
        addReturnInstruction(codeHookBuilder, this.scratchRegisters, this.hookInfo.method.getReturnType(), 2);
    }
}
