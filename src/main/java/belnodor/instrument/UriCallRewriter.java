/*
 * Specializes TypedArgumentRewriter for Uri arguments by giving the base class the Uri type
 * descriptor. For each register holding such an argument, emitTypedHook adds a load of the SDK
 * package into v0 and a static call that reports that Uri.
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
 * Wraps a call that sets an Intent's data Uri: the wrapper first reports each Uri argument to
 * BrandSafetyUtils.onUri(sdkPackage, uri).
 */
public final class UriCallRewriter extends TypedArgumentRewriter {
    public UriCallRewriter(RewriteContext context, Instruction insn) {
        super(context, insn, "Landroid/net/Uri;");
    }

    @Override
    protected void emitTypedHook(CodeRewriter codeRewriter, int register) {
        codeRewriter.add(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(context.sdkPackage)));
        // The count of 2 passes v0 and the register holding the Uri, matching the String and Uri
        // parameters in order. The other slots are set to 0.
        codeRewriter.add(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 0, register, 0, 0, 0,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onUri",
                        Arrays.asList("Ljava/lang/String;", "Landroid/net/Uri;"), "V")));
    }
}
