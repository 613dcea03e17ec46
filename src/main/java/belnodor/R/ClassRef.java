/*
 * Holds one method's owner class, name, descriptor and backing dex method. Two refs are equal when
 * their class name and descriptor match, and hashCode combines the same two fields, so sets and
 * contains checks deduplicate on those two alone.
 */
package belnodor.R;

import org.jf.dexlib2.iface.Method;

/**
 * One method of a class read from the app's dex files.
 */
public class ClassRef {
    private final String className;
    private final String name;
    private final String descriptor;
    private final boolean isFinal;
    private final String sdk;
    /**
     * This may be null, as when the usage analysis builds a ref from a call site; isPublic and
     * hasImplementation then return false.
     */
    private final Method method;

    public ClassRef(String className, String name, String descriptor, boolean isFinal, String sdk, Method method) {
        this.className = className;
        this.name = name;
        this.descriptor = descriptor;
        this.isFinal = isFinal;
        this.sdk = sdk;
        this.method = method;
    }

    public String getName() { return name; }
    public String getDescriptor() { return descriptor; }
    public boolean isPublic() { return method != null && org.jf.dexlib2.AccessFlags.PUBLIC.isSet(method.getAccessFlags()); }
    public Method getMethod() { return method; }
    public boolean hasImplementation() { return method != null && method.getImplementation() != null; }

    public boolean equals(Object o) {
        return o instanceof ClassRef && ((ClassRef) o).className.equals(className) && ((ClassRef) o).descriptor.equals(descriptor);
    }

    public int hashCode() { return className.hashCode() * 31 + descriptor.hashCode(); }
}
