/*
 * Describes one class read from a DEX file: its name, superclass name, interface set, decoded
 * access flags and its methods. `addMethod` keeps the method list and two lookup maps in step. The
 * name-plus-trimmed-descriptor map covers every method; the dexlib2 signature map covers only
 * methods with an implementation. `ClassHierarchy` stores these objects and walks them through
 * `getSuperName` and `getInterfaces`.
 */
package belnodor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import belnodor.descriptor.DescriptorUtils;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.Method;

public class ClassInfo
{
    private boolean isAbstract;
    private boolean isEnum;
    private boolean isInterface;
    private boolean isApplicationClass;
    private Set interfaces;
    private String name;
    private String superName;
    private ArrayList methods;
    private HashMap methodsBySignature;
    private Map methodsByDescriptor;
    private Set unusedSetL;
    private Set unusedSetM;

    private boolean isPublic;

    /**
     * `n` is the DEX access-flag bitmask; each boolean is decoded from it once through dexlib2's
     * `AccessFlags`, so the flags never change afterwards.
     */
    public ClassInfo(final String name, final String superName, final Set interfaces, final boolean isApplicationClass, final int n) {
        this.methods = new ArrayList();
        this.methodsBySignature = new HashMap();
        this.methodsByDescriptor = new HashMap();
        this.isEnum = false;
        this.isPublic = false;
        this.isInterface = false;
        this.isAbstract = false;
        this.unusedSetL = new HashSet();
        this.unusedSetM = new HashSet();
        this.name = name;
        this.superName = superName;
        // The caller's set is kept as given, and `getInterfaces` hands out that same set.
        this.interfaces = interfaces;
        this.isApplicationClass = isApplicationClass;
        this.isPublic = AccessFlags.PUBLIC.isSet(n);
        this.isInterface = AccessFlags.INTERFACE.isSet(n);
        this.isAbstract = AccessFlags.ABSTRACT.isSet(n);
        this.isEnum = AccessFlags.ENUM.isSet(n);
    }
    
    public final String getName()
    {
        return this.name;
    }
    
    public final String getSuperName()
    {
        return this.superName;
    }

    /**
     * Compares only the direct superclass, so this is true just for classes whose immediate parent
     * is Object.
     */
    public final boolean isJavaLangObject() {
        return this.superName.equals("java/lang/Object");
    }
    
    public final boolean isEnum()
    {
        return this.isEnum;
    }

    public final boolean isPublic() {
        return this.isPublic;
    }

    public final boolean isAbstract() {
        return this.isAbstract;
    }
    
    public final Set getInterfaces()
    {
        return this.interfaces;
    }
    
    public final boolean isApplicationClass()
    {
        return this.isApplicationClass;
    }

    /**
     * Appends to the list before filling the maps, so `getMethods` sees every added method even
     * when its map keys collide.
     */
    public void addMethod(final ClassRef classRef) {
        this.methods.add(classRef);
        final StringBuilder sb = new StringBuilder();
        sb.append(classRef.getName());
        sb.append(DescriptorUtils.trimAfterParams(classRef.getDescriptor()));
        // The key is the method name followed by the descriptor as cut by `trimAfterParams`; two
        // methods that give the same key leave only the later one in this map.
        this.methodsBySignature.put(sb.toString(), classRef);
        final Method d = classRef.getMethod();
        // Methods without an implementation, or without a dexlib2 `Method`, stay out of the
        // descriptor map, so `getMethodByDescriptor` returns null for them.
        if (classRef.hasImplementation() && d != null) {
            this.methodsByDescriptor.put(DescriptorUtils.methodSignatureString(d), classRef);
        }
    }
    
    public final ArrayList getMethods()
    {
        return this.methods;
    }
    
    public final ClassRef getMethodBySignature(String methodSignature) {
        return (ClassRef)this.methodsBySignature.get(methodSignature);
    }
    
    public final ClassRef getMethodByDescriptor(String methodSignature) {
        return (ClassRef)this.methodsByDescriptor.get(methodSignature);
    }
    
    /**
     * Linear scan that matches by name only, so any overload makes this true.
     */
    public final boolean hasMethodNamed(String methodName) {
        for (ClassRef classRef: (ArrayList<ClassRef>) this.methods) {
            if (classRef.getName().equals(methodName)) {
                return true;
            }
        }
        return false;
    }
    
}
