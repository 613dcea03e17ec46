/*
 * Pairs the runtime method run before an original method with the one run after it, together with
 * an optional static-analysis category and the SDKs the pair applies to. The three-argument
 * constructor leaves the category null, and hasCategory then reports false.
 */
package belnodor.R;

import java.util.List;

import org.jf.dexlib2.iface.Method;

/**
 * The runtime methods called before and after an original method runs.
 */
public class ExecutionPair {
    private final Method beforeMethod;
    private final Method afterMethod;
    private final String category;
    private final List sdks;

    public ExecutionPair(Method beforeMethod, Method afterMethod, String category, List sdks) {
        this.beforeMethod = beforeMethod;
        this.afterMethod = afterMethod;
        this.category = category;
        this.sdks = sdks;
    }

    public ExecutionPair(Method beforeMethod, Method afterMethod, List sdks) {
        this(beforeMethod, afterMethod, null, sdks);
    }

    public Method getBeforeMethod() { return beforeMethod; }
    public Method getAfterMethod() { return afterMethod; }
    public String getCategory() { return category; }
    public boolean hasCategory() { return category != null; }
    public List getSdks() { return sdks; }
}
