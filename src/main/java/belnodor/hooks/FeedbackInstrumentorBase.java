/*
 * Base for hooks that emit a feedback-popup report. It makes sure the hook reserves enough
 * registers for the entry method's parameters plus one more. Its constructors set up the base,
 * optionally set the label, and then look up the hooked method's defining class in
 * `ClassHierarchy`.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import belnodor.descriptor.DescriptorUtils;
import belnodor.R.ClassHierarchy;
import org.jf.dexlib2.iface.Method;

public class FeedbackInstrumentorBase extends MethodInstrumentation {
    private Method entryMethod;
    private boolean registered = false;

    public FeedbackInstrumentorBase(RewriteContext ci, boolean isSupport) {
        super(ci);
        registerMethod();
    }
    public FeedbackInstrumentorBase(RewriteContext ci, boolean isSupport, String adapter) {
        super(ci);
        // The label is set before `registerMethod`, which runs at the end of both constructors.
        this.label = adapter;
        registerMethod();
    }
    @Override
    protected final int getHookRegisterCount() {
        // Example: a base count of 3 with an entry method taking four parameter slots gives max(3,
        // 5) = 5. With no entry method, the base count is kept unless it is below 1.
        int baseCount = super.getHookRegisterCount();
        // At least one register more than the entry method's parameter slots
        int paramRegs = (entryMethod == null) ? 0 : DescriptorUtils.parameterSlotCountOfMethod(entryMethod);
        return Math.max(baseCount, paramRegs + 1);
    }
    private void registerMethod() {
        ClassHierarchy.getInstance().getClass(DescriptorUtils.stripDescriptor(hookInfo.method.getDefiningClass()));
    }
}
