package belnodor.R;

import java.util.List;

import org.jf.dexlib2.iface.Method;

/**
 * A bridge method of the runtime that replaces an original method, with its static-analysis
 * category, the SDKs it applies to (null: all) and whether the caller's instance is passed first.
 */
public class BridgeRule {
    private final Method method;
    private final String category;
    private final List sdks;
    private final boolean addThisInstance;

    public BridgeRule(Method method, String category, List sdks, boolean addThisInstance) {
        this.method = method;
        this.category = category;
        this.sdks = sdks;
        this.addThisInstance = addThisInstance;
    }

    public BridgeRule(Method method, List sdks, boolean addThisInstance) {
        this(method, null, sdks, addThisInstance);
    }

    public BridgeRule(Method method, String category, List sdks) {
        this(method, category, sdks, false);
    }

    public BridgeRule(Method method, List sdks) {
        this(method, null, sdks, false);
    }

    public Method getMethod() { return method; }
    public String getCategory() { return category; }
    public boolean hasCategory() { return category != null; }
    public List getSdks() { return sdks; }
    public boolean isAddThisInstance() { return addThisInstance; }
}
