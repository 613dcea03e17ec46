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
 * Emits a CreativeInfoManager.onVideoCompleted call tagged "media-player".
 */
public final class MediaPlayerCompletionInstrumentor extends InstrumentorBase {

    public MediaPlayerCompletionInstrumentor(RewriteContext contextInfo, String adapter,
            boolean isPublic) {
        // The isPublic argument is not passed on; the base is always built with false.
        super(contextInfo, adapter, false);
    }

    @Override
    public final void emitInvoke(CodeRewriter mi, RegisterLayout methodInfo,
            int initialRegCount) {
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 1, new ImmutableStringReference("media-player")));

        // Arguments follow the (String, Object, String) signature: v0 holds the sdk name, the
        // register one past getFirstParamRegister() is the object, and v1 holds the tag. With a
        // count of 3, registers 4 and 5 are never read.
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, methodInfo.getFirstParamRegister() + 1, 1, 4, 5, new ImmutableMethodReference(
                "Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                "onVideoCompleted",
                Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/String;"),
                "V")));

        // The base body is emitted after this, so the onVideoCompleted call comes first in the
        // generated code.
        super.emitInvoke(mi, methodInfo, initialRegCount);
    }
}
