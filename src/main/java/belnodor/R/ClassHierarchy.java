/*
 * Keeps one shared registry of the classes read from DEX files, keyed by slash-form internal name
 * such as "a/b/C", and answers "is this a subclass of" and "does this implement" questions about
 * them. Each query walks the superclass chain through the map one `getSuperName()` lookup at a
 * time. The walk stops when a name is not stored; `isSubclassOf` then hands the remaining question
 * to `InstrumentationFilter` in dotted form. Classes must be added with `addClass` before any
 * query, because an unfilled registry makes the walks stop at once. `resetInstance` drops the
 * registry, so the next `getInstance` starts empty, and the static helpers see the reset too.
 */
package belnodor.R;

import com.safedk.appwrapper.dexInstrumentors.InstrumentationFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import belnodor.descriptor.DescriptorUtils;
import belnodor.manifest.PackageMappings;

/**
 * Stores class data from DEX files
 */
public final class ClassHierarchy
{
    /**
     * Created on the first `getInstance` call and cleared by `resetInstance`; the static helpers
     * below also read it through `getInstance`.
     */
    private static ClassHierarchy instance;
    
    // Hash table containing all the class info
    // Key: class name
    // Value: the ClassInfo of that class
    HashMap classes;

    /**
     * Keys are the names returned by `ClassInfo.getName()`; values are the `ClassInfo` objects
     * themselves.
     */
    private ClassHierarchy() {
        this.classes = new HashMap();
    }

    public static ClassHierarchy getInstance() {
        if (instance == null) {
            instance = new ClassHierarchy();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * A later class with the same name replaces the earlier entry.
     */
    public final void addClass(ClassInfo c)
    {
        String name = c.getName();
        this.classes.put(name, c);
    }
    
    /**
     * Returns the live map, so a caller's changes alter the registry itself.
     */
    public final HashMap getClasses()
    {
        return this.classes;
    }
    
    /**
     * Exact-key lookup with no conversion; returns null for a name that was never added.
     */
    public final ClassInfo getClass(String str)
    {
        return (ClassInfo) this.classes.get(str);
    }

    /**
     * Only turns dots into slashes, so "a.b.C" finds the entry stored as "a/b/C".
     */
    public final ClassInfo getClassBySlashName(String name) {
        return (ClassInfo)this.classes.get(name.replace('.', '/'));
    }

    public final boolean isActivity(final String s) {
        return this.isSubclassOf(s, "android/app/Activity");
    }

    public final boolean isService(final String s) {
        return this.isSubclassOf(s, "android/app/Service");
    }

    public final boolean isJobService(final String s) {
        return this.isSubclassOf(s, "android/app/job/JobService");
    }

    public final boolean isBroadcastReceiver(final String s) {
        return this.isSubclassOf(s, "android/content/BroadcastReceiver");
    }

    public final boolean isContentProvider(final String s) {
        return this.isSubclassOf(s, "android/content/ContentProvider");
    }

    public final boolean isFragment(final String s) {
        return this.isSubclassOf(s, "android/app/Fragment");
    }

    public final boolean isSubclassOfAppBase(final String s) {
        return this.isSubclassOf(s, "android/app/Application");
    }

    public final boolean isView(final String s) {
        return this.isSubclassOf(s, "android/view/View");
    }

    public final boolean isWebView(final String s) {
        return this.isSubclassOf(s, "android/webkit/WebView");
    }

    public final boolean isWebViewClient(final String s) {
        return this.isSubclassOf(s, "android/webkit/WebViewClient");
    }

    public final boolean isWebChromeClient(final String s) {
        return this.isSubclassOf(s, "android/webkit/WebChromeClient");
    }

    /**
     * Checks only the methods the class itself declares, and matches by name alone, so any
     * overload counts.
     */
    public static boolean hasInterceptTouchEvent(final String s) {
        ClassInfo classByName = getInstance().getClass(s);
        return classByName != null && classByName.hasMethodNamed("onInterceptTouchEvent");
    }

    /**
     * All four tests must pass: the class is stored, its name has the given package prefix, and it
     * declares methods with each of the three names.
     */
    public static boolean isFiveCorpMoviePlayer(final String s) {
        ClassInfo classByName = getInstance().getClass(s);
        return classByName != null && s.startsWith("com/five_corp/ad/internal/movie") &&
                classByName.hasMethodNamed("pause") &&
                classByName.hasMethodNamed("release") &&
                classByName.hasMethodNamed("start");
    }

    public final boolean isActivityLifecycleCallbacks(final String s) {
        return this.implementsInterface(s, "android/app/Application$ActivityLifecycleCallbacks");
    }

    /**
     * Unlike the instance checks, this one skips the stored classes and asks the filter directly,
     * passing the name in dotted form.
     */
    public static boolean isViewClass(final String s) {
        return InstrumentationFilter.getInstance().isSubclassOf("android.view.View", DescriptorUtils.toDottedClassName(s));
    }

    // query whether the class hierarchy implements a Google mediation adapter or custom event interface
    public final boolean isMediationAdapter(final String s) {
        // Covers both mediation package families, and both the adapter and the custom-event
        // interface in each.
        final HashSet set = new HashSet(Arrays.asList(
                "com/google/ads/mediation/MediationAdapter",
                "com/google/ads/mediation/CustomEvent",
                "com/google/android/gms/ads/mediation/MediationAdapter",
                "com/google/android/gms/ads/mediation/CustomEvent"));
        // Wraps the single class name in a set, because `anyMatchInHierarchy` takes and recurses
        // over sets of names.
        return anyMatchInHierarchy(new HashSet(Arrays.asList(s)), set);
    }

    /**
     * The search starts at the superclass, so public methods declared on `classInfo` itself are
     * not counted. The method name is compared without its descriptor.
     */
    public static boolean hasPublicMethodInHierarchy(final ClassInfo classInfo, final String s) {
        if (classInfo.getSuperName() == null) {
            return false;
        }
        // The chain ends at the first superclass name that is not stored, because `getClass` then
        // returns null.
        for (ClassInfo classInfo2 = getInstance().getClass(classInfo.getSuperName()); classInfo2 != null; classInfo2 = getInstance().getClass(classInfo2.getSuperName())) {
            boolean b = false;
            for (ClassRef classRef : (ArrayList<ClassRef>) classInfo2.getMethods()) {
                if (classRef.getName().equals(s) && classRef.isPublic()) {
                    b = true;
                    break;
                }
            }
            if (b) {
                return true;
            }
        }
        return false;
    }

    // classes outside the hierarchy are checked through the instrumentation filter
    private boolean isSubclassOf(final String className, final String parentName) {
        // A class counts as a subclass of itself. parentName must be in slash form, because it is compared
        // with stored superclass names without conversion.
        if (className.equals(parentName)) {
            return true;
        }
        // A class that is not stored cannot be walked, so the whole question goes to the filter
        // with both names in dotted form.
        ClassInfo classBySlashName = this.getClassBySlashName(className);
        if (classBySlashName == null) {
            return className.equals(parentName) || InstrumentationFilter.getInstance().isSubclassOf(DescriptorUtils.toDottedDescriptor(parentName), DescriptorUtils.toDottedDescriptor(className));
        }
        boolean found = false;
        String superName = null;
        // Example: stored classes C extends B, and B extends android/app/Activity. C's super B
        // does not match, so the walk moves to B, whose super matches and sets found.
        while (classBySlashName != null) {
            if (classBySlashName.getSuperName().equals(parentName)) {
                found = true;
                break;
            }
            superName = classBySlashName.getSuperName();
            classBySlashName = this.getClass(superName);
        }
        // When the chain leaves the stored classes, the last superclass name seen, typically a
        // platform class, is passed to the filter. This lets a class match when it extends a
        // framework subclass of the parent.
        return found || superName != null && InstrumentationFilter.getInstance().isSubclassOf(DescriptorUtils.toDottedDescriptor(parentName), DescriptorUtils.toDottedDescriptor(superName));
    }

    /**
     * Looks only at the interfaces listed directly on each class in the superclass chain.
     * Interfaces that those interfaces extend are not followed here; `anyMatchInHierarchy` does
     * that.
     */
    private boolean implementsInterface(final String s, final String s2) {
        ClassInfo classBySlashName = this.getClassBySlashName(s);
        boolean b;
        while (true) {
            b = false;
            if (classBySlashName == null) {
                break;
            }
            if (classBySlashName.getInterfaces().contains(s2)) {
                b = true;
                break;
            }
            classBySlashName = this.getClass(classBySlashName.getSuperName());
        }
        return b;
    }

    // query whether any of the class's class hierarchy implements the interfaces
    private boolean anyMatchInHierarchy(final Set set, final Set set2) {
        // Collects every interface name met along the chain, so that the recursive call can look
        // up those interfaces' own stored entries and the interfaces they list.
        final HashSet<String> set3 = new HashSet<String>();
        for (final String s : (Set<String>) set) {
            for (ClassInfo classBySlashName = this.getClassBySlashName(s); classBySlashName != null; classBySlashName = this.getClass(classBySlashName.getSuperName())) {
                for (final String s2 : (Set<String>) classBySlashName.getInterfaces()) {
                    if (set2.contains(s2)) {
                        return true;
                    }
                    set3.add(s2);
                }
            }
            // The collected set is not cleared between outer names, so each recursion also
            // revisits interfaces gathered for earlier names.
            if (set3.size() > 0 && this.anyMatchInHierarchy(set3, set2)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns an empty string rather than null for an unknown class.
     */
    public final String getSuperClassName(final String name) {
        final ClassInfo clazz = this.getClass(name);
        if (clazz != null) {
            return clazz.getSuperName();
        }
        return "";
    }

    public final boolean isSafeDkPatched(final String s) {
        // A class the wrapper already went through holds generated safedk_ methods.
        final ClassInfo classInfo = this.getClass(s);
        if (classInfo != null) {
            // Any single method whose name has the prefix is enough; a class that is not stored
            // gives false.
            for (ClassRef classRef : (ArrayList<ClassRef>) classInfo.getMethods()) {
                if (classRef.getName().startsWith("safedk_")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Like the listener checks below, this matches only interfaces declared directly on the class
     * or one of its stored superclasses.
     */
    public final boolean isMediaPlayerCompletionListener(final String s) {
        return this.implementsInterface(s, "android/media/MediaPlayer$OnCompletionListener");
    }

    public final boolean isOnClickListener(final String s) {
        return this.implementsInterface(s, "android/view/View$OnClickListener");
    }

    public final boolean isOnTouchListener(final String s) {
        return this.implementsInterface(s, "android/view/View$OnTouchListener");
    }

}
