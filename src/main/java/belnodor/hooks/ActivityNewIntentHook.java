/*
 * Emits two instructions: one loads the SDK package into v0, and the other calls a static
 * reporting method with v0 and the two registers starting at the first parameter register, taken
 * as the activity and the Intent.
 */
package belnodor.hooks;

import java.util.Arrays;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

/**
 * Reports the Intent an SDK activity receives in onNewIntent to
 * BrandSafetyUtils.onActivityNewIntent(sdkPackage, activity, intent) before the original runs.
 */
public final class ActivityNewIntentHook extends ActivityHook {
    public ActivityNewIntentHook(RewriteContext hookInfo) {
        super(hookInfo);
    }

    @Override
    protected void injectBody(CodeRewriter codeRewriter, RegisterLayout reg) {
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));
        // The count of 3 passes, in argument order, v0, the first parameter register and the
        // register after it. Both values are object references and take one register each, so the
        // Intent sits directly after the activity.
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, reg.getFirstParamRegister(), reg.getFirstParamRegister() + 1, 0, 0,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onActivityNewIntent",
                        Arrays.asList("Ljava/lang/String;", "Landroid/app/Activity;", "Landroid/content/Intent;"), "V")));
    }
}
