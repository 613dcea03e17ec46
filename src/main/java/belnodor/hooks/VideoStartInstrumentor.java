/*
 * Emits a method body that copies the incoming registers down to v0 and above, with a wide type
 * taking two. It calls the defining class's constructor with those values plus a null StatsEvent,
 * reports the video start, and returns. The invoke range is v0 to v(initialRegCount-1), so
 * `initialRegCount` must equal the parameter slots plus two. One `int` parameter, for example,
 * needs 3: v0 holds the object, v1 the int, v2 the null StatsEvent.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import belnodor.debug.Debugger;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

// Builds a constructor body that forwards the hooked method's parameters plus a StatsEvent
// to <init>, then calls CreativeInfoManager.onVideoStart(sdkName, object, "exo-player").
public final class VideoStartInstrumentor extends StatsEventConstructorBuilder {

    /**
     * `isCustomCtor` is not used; false is always passed up.
     */
    public VideoStartInstrumentor(RewriteContext contextInfo,
            boolean isCustomCtor) {
        super(contextInfo, false);
    }

    @Override
    protected final void emitInvoke(CodeRewriter mi, RegisterLayout methodInfo,
            int initialRegCount) {
        // Builds the parameter list of the constructor reference that is called, not of the hooked
        // method.
        List parameters = new ArrayList();
        List parameterTypes = hookInfo.method.getParameterTypes();
        // v0 takes the register at initialRegCount, the first incoming register, which becomes the
        // receiver of the constructor call.
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction32x(Opcode.MOVE_OBJECT_16, 0, initialRegCount));
        // Copy the incoming arguments to the low registers; wide types take two registers
        int register = 1;
        int index = 0;
        while (index < parameterTypes.size()) {
            String type = ((CharSequence) parameterTypes.get(index)).toString();
            Opcode move = Opcode.MOVE_OBJECT_16;
            if (Debugger.isWideType(type)) {
                move = Opcode.MOVE_WIDE_16;
            } else if (Debugger.isPrimitiveType(type)) {
                move = Opcode.MOVE_16;
            }
            // Copies from the same offset above initialRegCount, so incoming register
            // initialRegCount+1 lands in v1.
            mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction32x(move, register, initialRegCount + register));
            parameters.add(new ImmutableMethodParameter(type, null, "p" + register));
            if (Debugger.isWideType(type)) {
                // A wide value fills this register and the next, so the following parameter starts
                // two registers later.
                register++;
            }
            index++;
            register++;
        }
        parameters.add(new ImmutableMethodParameter("Lcom/safedk/android/analytics/events/base/StatsEvent;", null, "p" + register));
        // Loads 0, which is null for a reference type, into the last register of the range as the
        // StatsEvent argument.
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, initialRegCount - 1, 0));
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(Opcode.INVOKE_DIRECT_RANGE, 0, initialRegCount, new ImmutableMethodReference(hookInfo.method.getDefiningClass(), "<init>", parameters, "V")));

        // Emit CreativeInfoManager.onVideoStart(sdkName, object, eventType) after the constructor
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));
        // This overwrites v0 and v1 after the constructor call. The object passed next is still
        // read from initialRegCount, which the copies left unchanged.
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 1, new ImmutableStringReference("exo-player")));
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, initialRegCount, 1, 4, 5, new ImmutableMethodReference(
                "Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                "onVideoStart",
                Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/String;"),
                "V")));

        // The emitted body ends here; unlike the other hooks, this one does not call
        // `super.emitInvoke`.
        mi.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));
    }

}
