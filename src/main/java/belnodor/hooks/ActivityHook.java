/*
 * Hooks on Activity methods: the constructor labels the hook "Activity " plus the instrumented
 * method's name and obtains the PartialRegistry singleton. The final emitInvoke writes the
 * subclass body through injectBody and then hands off to the base class.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import belnodor.R.PartialRegistry;

/**
 * Base class implementing Activity's methods instrumentation
 */
abstract public class ActivityHook extends InstrumentorBase {
    public ActivityHook(RewriteContext instrumentor) {
        super(instrumentor, "Activity " + instrumentor.method.getName(), false, false);

        PartialRegistry.getInstance();
    }

    @Override
    protected final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int numOfRegs) {

        // Subclass instructions are added first, so they come before whatever the base class
        // appends.
        injectBody(codeRewriter, reg);

        hookInfo.method.getName();
        super.emitInvoke(codeRewriter, reg, numOfRegs);
    }

    protected abstract void injectBody(CodeRewriter codeRewriter, RegisterLayout reg);
}
