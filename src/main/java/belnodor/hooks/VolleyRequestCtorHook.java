/*
 * Replaces a constructor body. It copies the receiver and every argument down to the low
 * registers, then calls an overload of the same constructor that takes an extra StatsEvent,
 * passing null. It then reports the request to CreativeInfoManager.onVolleyStringRequestCtor and
 * returns. offset is the register holding the incoming receiver, with the arguments right after
 * it.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jf.dexlib2.Opcode;
import belnodor.debug.Debugger;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

public final class VolleyRequestCtorHook extends StatsEventConstructorBuilder {
    public VolleyRequestCtorHook(RewriteContext instrumentorsGenerator, String eventName, boolean recursive) {
        super(instrumentorsGenerator, false);
    }

    @Override
    protected final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout context, int offset) {
        // Parameter list of the constructor overload: the hooked constructor's own types, then
        // StatsEvent.
        List<ImmutableMethodParameter> synthesizedParams = new ArrayList();
        List<?> wrappedParams = this.hookInfo.method.getParameterTypes();
        // v0 receives the receiver, so the range call below starts at v0.
        codeRewriter.add(ImmutableInstructionFactory.INSTANCE.makeInstruction32x(Opcode.MOVE_OBJECT_16, 0, offset));
        int paramIdx = 1;
        // paramIdx is the destination register and also names the synthesized parameter; wide
        // types advance it by two.
        for (int i = 0; i < wrappedParams.size(); i++) {
            String paramType = wrappedParams.get(i).toString();
            Opcode opcode = Opcode.MOVE_OBJECT_16;
            // The move must match the value's kind: move-wide/16 for long and double pairs,
            // move/16 for other primitives, and move-object/16 for references.
            if (Debugger.isWideType(paramType)) {
                opcode = Opcode.MOVE_WIDE_16;
            } else if (Debugger.isPrimitiveType(paramType)) {
                opcode = Opcode.MOVE_16;
            }
            // Copies v(offset+paramIdx) into v(paramIdx), keeping each argument at the same
            // distance from the receiver.
            codeRewriter.add(ImmutableInstructionFactory.INSTANCE.makeInstruction32x(opcode, paramIdx, offset + paramIdx));
            synthesizedParams.add(new ImmutableMethodParameter(paramType, null, "p" + paramIdx));
            if (Debugger.isWideType(paramType)) {
                paramIdx++;
            }
            paramIdx++;
        }
        // The StatsEvent parameter is named after the register just past the copied arguments.
        synthesizedParams.add(new ImmutableMethodParameter("Lcom/safedk/android/analytics/events/base/StatsEvent;", null, "p" + paramIdx));
        // The range call covers v0 to v(offset-1), so its last register, the StatsEvent slot, is
        // set to null. This lines up only when offset is one more than the final paramIdx, and
        // const/4 reaches only v0 to v15. Example: with (String, Listener) and offset 4, v4..v6 go
        // to v0..v2, v3 is set to null, and <init>(String, Listener, StatsEvent) runs on v0..v3.
        codeRewriter.add(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, offset - 1, 0));
        codeRewriter.add(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(Opcode.INVOKE_DIRECT_RANGE, 0, offset, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(this.hookInfo.method.getDefiningClass(), "<init>", (Iterable) synthesizedParams, "V")));
        codeRewriter.add(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(this.hookInfo.sdkPackage)));
        // v0 is reused once the constructor call is done. offset+1 and offset+2 are the original
        // argument registers passed as a String and a Listener.
        codeRewriter.add(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, offset + 1, offset + 2, 3, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onVolleyStringRequestCtor", Arrays.asList(new String[]{"Ljava/lang/String;", "Ljava/lang/String;", "Lcom/android/volley/Response$Listener;"}), "V")));
        // A constructor returns nothing, so the body ends with return-void after the report.
        codeRewriter.add(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));
    }
}
