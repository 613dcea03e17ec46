package belnodor.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One SDK of the SDK database: its packages, and what the wrapping pass finds about it in the app
 * (classes, public methods, OS interfaces it calls, manifest components, views).
 */
public class PackageEntry {
    private final String packageName;
    private final String parentPackage;
    private final String name;
    private final String uuid;
    private final Set extraPackages;
    private final Set packages = new LinkedHashSet();
    private boolean offlineWrapped;
    private final boolean adNetwork;
    private final String adapterClass;
    private boolean active;
    private int status;
    private String label;
    private String version;
    private final Set mappedClasses = new LinkedHashSet();
    private final ArrayList classRefs = new ArrayList();
    private final List adapters = new ArrayList();
    private final List<MethodRef> methods = new ArrayList<>();
    private final List<ClassRef> usedClasses = new ArrayList<>();
    private final Set views = new LinkedHashSet();
    private final Set activities = new LinkedHashSet();
    private final Set services = new LinkedHashSet();
    private final Set receivers = new LinkedHashSet();
    private final Set providers = new LinkedHashSet();
    private final Set dependents = new LinkedHashSet();
    private boolean hasActivities;
    private boolean hasServices;
    private boolean hasReceivers;
    private boolean hasProviders;

    public PackageEntry(String packageName, String parentPackage, String name, String uuid, Set extraPackages,
                        boolean offlineWrapped, boolean adNetwork, String adapterClass) {
        this.packageName = packageName;
        this.parentPackage = parentPackage;
        this.name = name;
        this.uuid = uuid;
        this.extraPackages = extraPackages;
        this.packages.add(packageName);
        this.packages.addAll(extraPackages);
        this.offlineWrapped = offlineWrapped;
        this.adNetwork = adNetwork;
        this.adapterClass = adapterClass;
    }

    public String getName() { return name; }
    public String getPackageName() { return packageName; }
    public String getParentPackage() { return parentPackage; }
    public String getAdapterClass() { return adapterClass; }
    public Collection getPackages() { return packages; }
    public Set getExtraPackages() { return extraPackages; }
    public ArrayList getClassRefs() { return classRefs; }
    public Set getMappedClasses() { return mappedClasses; }
    public void addMappedClass(String className) { mappedClasses.add(className); }
    public void addPackage(String pkg) { packages.add(pkg); }
    public void removePackage(String pkg) { packages.remove(pkg); }
    public void addAdapter(ClassRef adapter) { adapters.add(adapter); }

    /** A public method of one of the SDK's classes. */
    public void addConfig(ClassRef config) { classRefs.add(config); }

    /** An OS interface the SDK is seen calling; repeated calls of one method count once. */
    public void addOsInterface(MethodRef method) {
        if (!methods.contains(method)) {
            methods.add(method);
        }
    }

    public void setActive(boolean active) { this.active = active; }
    public boolean isActive() { return active; }
    public void setStatus(int status) { this.status = status; }
    public void setLabel(String label) { this.label = label; }
    public void setOfflineWrapped(boolean offline) { this.offlineWrapped = offline; }
    public boolean isOfflineWrapped() { return offlineWrapped; }
    public void setVersion(String version) { this.version = version; }
    public String getVersion() { return version; }

    /** An SDK is enabled once its classes were found in the app (status set by activateSdk). */
    public boolean isEnabled() { return status > 0; }

    /** Used: the app holds classes of the SDK. */
    public boolean isUsed() { return active; }

    /** True when the given SDK package is this SDK's parent or shares its parent. */
    public boolean isRelatedSdk(String sdkPackage) {
        return !parentPackage.isEmpty() && sdkPackage != null && !sdkPackage.isEmpty()
                && (sdkPackage.startsWith(parentPackage) || parentPackage.startsWith(sdkPackage));
    }

    public boolean isNetworkEntry() { return adNetwork; }
    public boolean isFileEntry() { return !adNetwork; }
    public boolean isFabricKit() { return parentPackage != null && parentPackage.startsWith("io.fabric"); }
    public List<MethodRef> getMethods() { return methods; }
    public int getMethodsCount() { return classRefs.size(); }

    /** The SDK methods the app's own code calls (found by the usage analysis). */
    public List<ClassRef> getUsedClasses() { return usedClasses; }

    /** Takes over another SDK's packages, classes and findings (Firebase absorbing GMS analytics). */
    public void merge(PackageEntry other) {
        packages.addAll(other.packages);
        mappedClasses.addAll(other.mappedClasses);
        classRefs.addAll(other.classRefs);
        for (MethodRef m : other.methods) {
            addOsInterface(m);
        }
        usedClasses.addAll(other.usedClasses);
        active |= other.active;
    }

    public Set getViews() { return views; }
    public Set getDependents() { return dependents; }

    public boolean hasManifestComponents() {
        return hasActivities || hasServices || hasReceivers || hasProviders;
    }

    /** A class of this SDK is notifiable when the SDK declares manifest components for it. */
    public boolean isNotifiable(String className) {
        String dotted = className.replace('/', '.');
        return activities.contains(dotted) || services.contains(dotted) || receivers.contains(dotted) || providers.contains(dotted);
    }

    public void addView(String name) { views.add(name); }
    public void addActivity(String name) { activities.add(name); }
    public void addService(String name) { services.add(name); }
    public void addReceiver(String name) { receivers.add(name); }
    public void addProvider(String name) { providers.add(name); }
    public void setHasActivities(boolean b) { hasActivities = b; }
    public void setHasServices(boolean b) { hasServices = b; }
    public void setHasReceivers(boolean b) { hasReceivers = b; }
    public void setHasProviders(boolean b) { hasProviders = b; }

    public String toString() {
        return name + " (" + packageName + ")" + (version != null ? " " + version : "") + ": " + classRefs.size() + " methods";
    }
}
