package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import java.util.Arrays;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

/**
 * Emits a CreativeInfoManager.onVideoCompleted call tagged "api-event".
 */
public final class ApiEventCompletionInstrumentor extends InstrumentorBase {

    public ApiEventCompletionInstrumentor(RewriteContext contextInfo,
            String tag, boolean isPublic) {
        // The isPublic argument is not passed on; the base always receives false.
        super(contextInfo, tag, false);
    }

    @Override
    public final void emitInvoke(CodeRewriter mi, RegisterLayout methodInfo,
            int initialRegCount) {
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 1, new ImmutableStringReference("api-event")));

        // Same layout as the other completion hooks, except that the object is the register
        // getFirstParamRegister() itself, not the one after it. Only v0, that register and v1 are
        // read.
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, methodInfo.getFirstParamRegister(), 1, 4, 5, new ImmutableMethodReference(
                "Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                "onVideoCompleted",
                Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/String;"),
                "V")));

        // The base body follows, so onVideoCompleted comes first in the generated code.
        super.emitInvoke(mi, methodInfo, initialRegCount);
    }
}
