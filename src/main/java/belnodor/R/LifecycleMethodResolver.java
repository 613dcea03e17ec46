/*
 * Finds, for the manifest's application class and for one chosen component, which class in the
 * stored hierarchy declares the lifecycle methods. The results are stored as class names.
 * `isApplicationLifecycle` and `isActivityLifecycle` then compare a given class against them. The
 * hierarchy must be filled and `setComponent` called before `resolveLifecycleMethods`. Until that
 * call the resolved fields are null, so both checks return false. It also holds a fixed set of
 * method names that `isContextMethod` tests against.
 */
package belnodor.R;

import java.util.HashSet;
import java.util.Iterator;
import belnodor.descriptor.DescriptorUtils;
import belnodor.manifest.ManifestEditor;
import org.jf.dexlib2.iface.Method;

public final class LifecycleMethodResolver {
    private static LifecycleMethodResolver instance;
    private ComponentInfo component;
    /**
     * Filled once in the constructor and never changed afterwards; `isContextMethod` is a plain
     * membership test on it.
     */
    private HashSet contextMethodNames = new HashSet();
    private String resolvedOnCreate = null;
    private String resolvedAttachBaseContext;
    private String resolvedActivityOnCreate;
    private String resolvedOnStart;
    private String resolvedOnDestroy;

    private LifecycleMethodResolver() {
        this.resolvedAttachBaseContext = null;
        this.resolvedActivityOnCreate = null;
        this.resolvedOnStart = null;
        this.resolvedOnDestroy = null;
        this.contextMethodNames.add("bindService");
        this.contextMethodNames.add("sendBroadcast");
        this.contextMethodNames.add("sendBroadcastAsUser");
        this.contextMethodNames.add("sendOrderedBroadcast");
        this.contextMethodNames.add("sendOrderedBroadcastAsUser");
        this.contextMethodNames.add("sendStickyBroadcast");
        this.contextMethodNames.add("sendStickyBroadcastAsUser");
        this.contextMethodNames.add("sendStickyOrderedBroadcast");
        this.contextMethodNames.add("sendStickyOrderedBroadcastAsUser");
        this.contextMethodNames.add("startActivity");
        this.contextMethodNames.add("startActivityForResult");
        this.contextMethodNames.add("startActivityFromChild");
        this.contextMethodNames.add("startActivityFromFragment");
        this.contextMethodNames.add("startActivityIfNeeded");
        this.contextMethodNames.add("startNextMatchingActivity");
        this.contextMethodNames.add("startService");
        this.contextMethodNames.add("stopService");
    }

    public static LifecycleMethodResolver getInstance() {
        if (instance == null) {
            instance = new LifecycleMethodResolver();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Replaces any earlier component, so only the last name given is resolved.
     */
    public final void setComponent(String componentName) {
        this.component = new ComponentInfo(componentName);
    }

    public final ComponentInfo getComponent() {
        return this.component;
    }

    public final boolean isContextMethod(String methodName) {
        return this.contextMethodNames.contains(methodName);
    }

    /**
     * Compares class names, not methods. It is true for the class chosen to stand for onCreate or
     * attachBaseContext, after its descriptor form is stripped to the stored form.
     */
    public final boolean isApplicationLifecycle(String className) {
        String stripDescriptor = DescriptorUtils.stripDescriptor(className);
        return stripDescriptor.equals(this.resolvedOnCreate) || stripDescriptor.equals(this.resolvedAttachBaseContext);
    }

    /**
     * Likewise true for the class resolved for any of the three component methods; it stays false
     * until a component was set and resolved.
     */
    public final boolean isActivityLifecycle(String className) {
        String stripDescriptor = DescriptorUtils.stripDescriptor(className);
        return stripDescriptor.equals(this.resolvedActivityOnCreate) || stripDescriptor.equals(this.resolvedOnStart) || stripDescriptor.equals(this.resolvedOnDestroy);
    }

    public final boolean isOnCreate(Method methodDef) {
        return matchesMethod(methodDef, "onCreate", "()V");
    }

    public final boolean isAttachBaseContext(Method methodDef) {
        return matchesMethod(methodDef, "attachBaseContext", "(Landroid/content/Context;)V");
    }

    public final String getResolvedOnCreate() {
        return this.resolvedOnCreate;
    }

    public final String getResolvedAttachBaseContext() {
        return this.resolvedAttachBaseContext;
    }

    /**
     * The expected text is the name joined with the descriptor, e.g. "onCreate()V"; the method's
     * own name and parameter text must equal it exactly.
     */
    private static boolean matchesMethod(Method methodDef, String name, String descriptor) {
        return DescriptorUtils.methodNameAndParams(methodDef).equals(name + descriptor);
    }

    /**
     * The application part is skipped when the manifest has no application class. The component
     * part is skipped when `setComponent` was never called, leaving those fields at their previous
     * values.
     */
    public final void resolveLifecycleMethods() {
        if (!ManifestEditor.getInstance().isApplicationClassMissing()) {
            String internalName = DescriptorUtils.toInternalName(ManifestEditor.getInstance().getApplicationClass());
            this.resolvedOnCreate = resolveMethod(internalName, "onCreate", "()V");
            this.resolvedAttachBaseContext = resolveMethod(internalName, "attachBaseContext", "(Landroid/content/Context;)V");
        }
        if (this.component != null) {
            // The component onCreate takes a Bundle, unlike the application's no-argument onCreate
            // resolved above.
            this.resolvedActivityOnCreate = resolveMethod(this.component.getName(), "onCreate", "(Landroid/os/Bundle;)V");
            this.resolvedOnStart = resolveMethod(this.component.getName(), "onStart", "()V");
            this.resolvedOnDestroy = resolveMethod(this.component.getName(), "onDestroy", "()V");
        }
    }

    // Walks up the hierarchy to the first class whose matching method is public
    private static String resolveMethod(String className, String name, String descriptor) {
        // Example: App extends Base, and Base declares public onCreate()V while App does not. App
        // has no match, so the walk moves to Base and returns "Base".
        ClassInfo clazz = ClassHierarchy.getInstance().getClass(className);
        while (true) {
            if (clazz == null) {
                break;
            }
            Iterator it = clazz.getMethods().iterator();
            while (true) {
                if (it.hasNext()) {
                    ClassRef classRef = (ClassRef) it.next();
                    // Both name and full descriptor must match; an overload with other parameters
                    // is passed over.
                    if (classRef.getName().equals(name) && classRef.getDescriptor().equals(descriptor)) {
                        if (classRef.isPublic()) {
                            return clazz.getName();
                        }
                        // A matching but non-public method ends the scan of this class, and the
                        // search continues in its superclass.
                        break;
                    }
                } else {
                    break;
                }
            }
            // The walk stops once a superclass name is not in the hierarchy.
            clazz = ClassHierarchy.getInstance().getClass(clazz.getSuperName());
        }
        // When no public match is found, or the class is unknown, the starting class name itself
        // is the result.
        return className;
    }
}
