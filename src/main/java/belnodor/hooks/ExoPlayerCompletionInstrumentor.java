/*
 * Emits bytecode that reports a video completion to `CreativeInfoManager.onVideoCompleted`, with
 * the hook's SDK package, the object and the tag "exo-player". It then appends whatever
 * `InstrumentorBase` emits for the same method.
 */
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
 * Emits a CreativeInfoManager.onVideoCompleted call tagged "exo-player".
 */
public final class ExoPlayerCompletionInstrumentor extends InstrumentorBase {

    /**
     * The `isPublic` argument is not used; false is always passed up.
     */
    public ExoPlayerCompletionInstrumentor(RewriteContext contextInfo,
            String adapter, boolean isPublic) {
        super(contextInfo, adapter, false);
    }

    @Override
    public final void emitInvoke(CodeRewriter mi, RegisterLayout methodInfo,
            int initialRegCount) {
        // v0 and v1 are overwritten here, so the hooked method's values in them are not kept
        // across the call.
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 1, new ImmutableStringReference("exo-player")));

        // Only v0 (sdk name), getFirstParamRegister() (the object) and v1 (the tag) are read. With
        // a count of 3, registers 4 and 5 are ignored.
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, methodInfo.getFirstParamRegister(), 1, 4, 5, new ImmutableMethodReference(
                "Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                "onVideoCompleted",
                Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/String;"),
                "V")));

        // The base instructions come after the report, so the report runs first.
        super.emitInvoke(mi, methodInfo, initialRegCount);
    }
}
