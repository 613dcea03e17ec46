/*
 * Hooks a method from an ExecutionPair rule: the constructor registers each non-null before and
 * after method of the rule with the PartialRegistry singleton for this rewrite context. Code
 * emission is left entirely to FeedbackInstrumentorBase.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import belnodor.R.ExecutionPair;
import belnodor.R.PartialRegistry;

/**
 * Registers the rule's partials for the instrumented method.
 */
public final class CallbackHook extends FeedbackInstrumentorBase {
    public CallbackHook(RewriteContext instrumentor, ExecutionPair rule) {
        super(instrumentor, false);

        // A rule with both sides null registers nothing but still yields a hook.
        if (rule.getBeforeMethod() != null) {
            PartialRegistry.getInstance().registerMethod(instrumentor, rule.getBeforeMethod());
        }

        if (rule.getAfterMethod() != null) {
            PartialRegistry.getInstance().registerMethod(instrumentor, rule.getAfterMethod());
        }

    }

    @Override
    protected final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int numOfRegs) {
        super.emitInvoke(codeRewriter, reg, numOfRegs);
    }
}
