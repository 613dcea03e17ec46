package belnodor.R;

/**
 * An OS interface an SDK calls: owner class, method, descriptor and the static-analysis category.
 */
public class MethodRef {
    private final String owner;
    private final String name;
    private final String descriptor;
    private final String sdk;
    private final String category;

    public MethodRef(String owner, String name, String descriptor, String sdk, String category) {
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
        this.sdk = sdk;
        this.category = category;
    }

    /** The report's key: owner class and method name. */
    public String getName() { return owner + "." + name; }

    public boolean equals(Object o) {
        return o instanceof MethodRef && ((MethodRef) o).getName().equals(getName()) && ((MethodRef) o).descriptor.equals(descriptor);
    }

    public int hashCode() { return getName().hashCode(); }
}
