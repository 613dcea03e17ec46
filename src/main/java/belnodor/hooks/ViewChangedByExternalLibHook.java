/*
 * Before the base class's part, calls DetectTouchUtils.viewChangedByExternalLib with two parameter
 * registers as a ViewGroup and a View.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

import java.util.Arrays;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

public final class ViewChangedByExternalLibHook extends InstrumentorBase {
    public ViewChangedByExternalLibHook(RewriteContext instrumentorsGenerator, String eventName) {
        // Uses the two-argument base constructor, which takes only the label.
        super(instrumentorsGenerator, eventName);
    }

    @Override
    public final void emitInvoke(CodeRewriter codeHookBuilder, RegisterLayout context, int hookOffset) {
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(this.hookInfo.sdkPackage)));
        // Count 2 passes first+1 as the ViewGroup and first+3 as the View. first and first+2 are
        // not passed, and 2, 3, 4 fall outside the count.
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, context.getFirstParamRegister() + 1, context.getFirstParamRegister() + 3, 2, 3, 4, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;", "viewChangedByExternalLib", Arrays.asList(new String[]{"Landroid/view/ViewGroup;", "Landroid/view/View;"}), "V")));
        super.emitInvoke(codeHookBuilder, context, hookOffset);
    }
}
