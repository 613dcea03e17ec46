/*
 * Calls BrandSafetyUtils.onMintegralNativeController with two parameter registers, as an Object
 * and a JSONObject, and then lets the base class emit the rest of the block.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

import java.util.Arrays;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

public final class MintegralNativeHook extends InstrumentorBase {
    public MintegralNativeHook(RewriteContext instrumentorsGenerator, String eventName, boolean recursive) {
        // The base gets true as its third argument whatever recursive holds, and it gets eventName
        // as the label.
        super(instrumentorsGenerator, eventName, true);
    }

    @Override
    public final void emitInvoke(CodeRewriter codeHookBuilder, RegisterLayout context, int hookOffset) {
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(this.hookInfo.sdkPackage)));
        // Count 2 passes first and first+2. first+1 is skipped, and the 3, 4, 5 after them fall
        // outside the count.
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, context.getFirstParamRegister(), context.getFirstParamRegister() + 2, 3, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onMintegralNativeController", Arrays.asList(new String[]{"Ljava/lang/Object;", "Lorg/json/JSONObject;"}), "V")));
        super.emitInvoke(codeHookBuilder, context, hookOffset);
    }
}
