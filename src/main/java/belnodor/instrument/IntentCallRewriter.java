/*
 * Specializes TypedArgumentRewriter for Intent arguments by giving the base class the Intent type
 * descriptor. For each register that holds such an argument, emitTypedHook adds a load of the SDK
 * package into v0 and a static call that reports the Intent in that register.
 */
package belnodor.instrument;

import java.util.Arrays;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

/**
 * Wraps a call that hands an Intent to the system (startActivity, sendBroadcast, ...): the wrapper
 * first reports each Intent argument to BrandSafetyUtils.onIntent(sdkPackage, intent).
 */
public final class IntentCallRewriter extends TypedArgumentRewriter {
    public IntentCallRewriter(RewriteContext context, Instruction insn) {
        super(context, insn, "Landroid/content/Intent;");
    }

    @Override
    protected void emitTypedHook(CodeRewriter codeRewriter, int register) {
        codeRewriter.add(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(context.sdkPackage)));
        // The count of 2 passes v0 and the register holding the Intent, matching the String and
        // Intent parameters. The remaining slots are unused and set to 0.
        codeRewriter.add(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 0, register, 0, 0, 0,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onIntent",
                        Arrays.asList("Ljava/lang/String;", "Landroid/content/Intent;"), "V")));
    }
}
