package belnodor.manifest;

import java.util.HashMap;
import java.util.Map;

import com.safedk.appwrapper.Bootstrap;
import belnodor.R.ClassHierarchy;
import belnodor.R.PackageEntry;
import belnodor.R.SdkRegistry;
import belnodor.descriptor.DescriptorUtils;

/**
 * Contains known physical package mappings for paths normally relocated
 */
public final class PackageMappings {
    /**
     * Keys are exact dotted package names, with no prefix matching. Values list slash-separated
     * class names joined by ";", which isFabricKit splits apart.
     */
    private static final HashMap sdkClassesByPackage;
    private static String fragmentPath;
    private static String fragmentActivityPath;
    private static String ironSourceAdapterPath;

    /**
     * Stays false until markFirebase sees a Firebase path. migrateAnalytics reads it, so every
     * markFirebase call must come before it.
     */
    private static boolean firebaseSeen;

    static {

        // Each lookup falls back to its default when findOverride returns null. An override
        // replaces that default as-is, so it is expected in the same notation as its key: dotted
        // for Fabric, descriptor form for FragmentActivity, slash form otherwise.
        String gmsOverridePath = Bootstrap.getInstance().findOverride("com/google/android/gms/");
        gmsPackage = gmsOverridePath != null ? gmsOverridePath : "com/google/android/gms/";
        String gmsApiOverridePackage = Bootstrap.getInstance().findOverride("com/google/android/gms/common/api/Api");
        gmsApiPath = gmsApiOverridePackage != null ? gmsApiOverridePackage : "com/google/android/gms/common/api/Api";
        String fabricOverridePath = Bootstrap.getInstance().findOverride("io.fabric.sdk.android");
        fabricPackage = fabricOverridePath != null ? fabricOverridePath : "io.fabric.sdk.android";
        String fabricKitOverridePath = Bootstrap.getInstance().findOverride("io/fabric/sdk/android/Kit");
        fabricKitPath = fabricKitOverridePath != null ? fabricKitOverridePath : "io/fabric/sdk/android/Kit";
        String fragmentOverridePath = Bootstrap.getInstance().findOverride("androidx/fragment/app/Fragment");
        fragmentPath = fragmentOverridePath != null ? fragmentOverridePath : "androidx/fragment/app/Fragment";
        String fragmentActivityOverridePath = Bootstrap.getInstance().findOverride("Landroidx/fragment/app/FragmentActivity;");
        fragmentActivityPath = fragmentActivityOverridePath != null ? fragmentActivityOverridePath : "Landroidx/fragment/app/FragmentActivity;";
        String tarSourceAdapterPath = Bootstrap.getInstance().findOverride("com/ironsource/mediationsdk/AbstractAdapter");
        ironSourceAdapterPath = tarSourceAdapterPath != null ? tarSourceAdapterPath : "com/ironsource/mediationsdk/AbstractAdapter";
        sdkClassesByPackage = new HashMap();
        sdkClassesByPackage.put("com.crashlytics", "com/crashlytics/android/Crashlytics;com/crashlytics/android/answers/Answers;" +
                "com/crashlytics/android/core/CrashlyticsCore");
        sdkClassesByPackage.put("com.mopub", "com/mopub/common/MoPub");
        sdkClassesByPackage.put("com.twitter", "com/twitter/sdk/android/Twitter;com/twitter/sdk/android/core/TwitterCore;" +
                "com/twitter/sdk/android/tweetui/TweetUi;com/twitter/sdk/android/tweetcomposer/TweetComposer");
        sdkClassesByPackage.put("com.digits", "com/digits/sdk/android/Digits");
        sdkClassesByPackage.put("com.crashlytics.android.answers", "com/crashlytics/android/answers/Answers");
    }

    // Relocated Google GMS paths
    private static String gmsPackage;
    private static String gmsApiPath;

    // Fabric.io paths
    private static String fabricPackage;
    private static String fabricKitPath;

    /**
     * Set package overrides based on a package relocation
     * @param originalPackage Package previously present
     * @param newPackage Package that now resides where the original package was
     */
    public static void applyOverrides(String originalPackage, String newPackage) {
        // Relocated fabric.io entry point
        String relocatedFabric = remapPath(originalPackage, newPackage, "io.fabric.sdk.android", ".", false, true);
        // An empty result means the package did not match, so the current value is kept.
        if (!relocatedFabric.isEmpty()) {
            fabricPackage = relocatedFabric;
        }

        // Relocated GMS core
        String relocatedGmsPath = remapPath(DescriptorUtils.toInternalName(originalPackage), DescriptorUtils.toInternalName(newPackage), "com/google/android/gms/", "/", false, true);
        if (!relocatedGmsPath.isEmpty()) {
            // Joining the segments drops the trailing slash that the default value carries, so it
            // is put back. Example: "com.google.android.gms.ads" moved to "x.y.android.gms.ads"
            // yields "x/y/android/gms/".
            gmsPackage = relocatedGmsPath + "/";
        }

        // Relocated Kit base class
        String relocatedKitBase = remapPath(DescriptorUtils.toInternalName(originalPackage), DescriptorUtils.toInternalName(newPackage), "io/fabric/sdk/android/Kit", "/", true, false);
        if (!relocatedKitBase.isEmpty()) {
            fabricKitPath = relocatedKitBase;
        }

        // Relocated GMS Api base class
        String relocatedApiBase = remapPath(DescriptorUtils.toInternalName(originalPackage), DescriptorUtils.toInternalName(newPackage), "com/google/android/gms/common/api/Api", "/", true, false);
        if (!relocatedApiBase.isEmpty()) {
            gmsApiPath = relocatedApiBase;
        }
        String relocatedFragment = remapPath(DescriptorUtils.toInternalName(originalPackage), DescriptorUtils.toInternalName(newPackage), "androidx/fragment/app/Fragment", "/", true, false);
        if (!relocatedFragment.isEmpty()) {
            fragmentPath = relocatedFragment;
        }
        // Compared in slash form. The result is stored in descriptor form to
        // match its key in getPathMap.
        String relocatedFragmentActivity = remapPath(DescriptorUtils.toInternalName(originalPackage), DescriptorUtils.toInternalName(newPackage), DescriptorUtils.stripDescriptor("Landroidx/fragment/app/FragmentActivity;"), "", true, false);
        if (!relocatedFragmentActivity.isEmpty()) {
            fragmentActivityPath = DescriptorUtils.toDescriptor(relocatedFragmentActivity);
        }
        String relocatedIronSrcAdapter = remapPath(DescriptorUtils.toInternalName(originalPackage), DescriptorUtils.toInternalName(newPackage), "com/ironsource/mediationsdk/AbstractAdapter", "/", true, false);
        if (!relocatedIronSrcAdapter.isEmpty()) {
            ironSourceAdapterPath = relocatedIronSrcAdapter;
        }
    }

    /**
     * Returns whether one of the known SDK classes of the given package
     * extends the resolved Fabric Kit class
     * @param packageName Package to check
     * @return true if one of the package's known classes is a kit
     */
    public static boolean isFabricKit(String packageName) {
        if (packageName != null && sdkClassesByPackage.containsKey(packageName)) {
            String[] sdkClasses = ((String)sdkClassesByPackage.get(packageName)).split(";");
            for (String sdkClass:sdkClasses) {
                // Compared by slash-separated name, so fabricKitPath must already reflect any
                // relocation before this is called.
                if (ClassHierarchy.getInstance().getSuperClassName(sdkClass).equals(fabricKitPath)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return the map of physical base class paths
     * @return The HashMap instance
     */
    public static Map getPathMap() {
        // A new map is built on each call. Keys are the unrelocated names, with FragmentActivity
        // in descriptor form; values are the current resolved paths.
        Map pathMap = new HashMap();
        pathMap.put("io/fabric/sdk/android/Kit", fabricKitPath);
        pathMap.put("com/google/android/gms/common/api/Api", gmsApiPath);
        pathMap.put("androidx/fragment/app/Fragment", fragmentPath);
        pathMap.put("Landroidx/fragment/app/FragmentActivity;", fragmentActivityPath);
        return pathMap;
    }

    /**
     * Return the resolved Fabric entry point package
     * @return Resolved Fabric.io package
     */
    public static String getFabricPackage() {
        return fabricPackage;
    }

    /**
     * Return the resolved GMS package
     * @return Resolved GMS package path
     */
    public static String getGmsPackage() {
        return gmsPackage;
    }

    public static String getFragmentPath() {
        return fragmentPath;
    }

    /**
     * Return the resolved GMS Api base class package
     * @return Package containing the Api class at its base
     */
    public static String getGmsApiPackage() {
        // Example: "com/google/android/gms/common/api/Api" gives
        // "com/google/android/gms/common/api". A path with no slash is returned whole.
        int packageEnd = gmsApiPath.lastIndexOf('/');
        if (packageEnd < 0) {
            return gmsApiPath;
        }
        return gmsApiPath.substring(0, packageEnd);
    }

    /**
     * Return whether the given package is an instance of Fabric.io
     * @param packageName Name of the package to check
     * @return true if it is the resolved Fabric package
     */
    public static boolean isFabricPackage(String packageName) {
        // Exact match only; subpackages of the Fabric package return false.
        return (packageName != null && packageName.equals(fabricPackage));
    }

    public static String getIronSourceAdapterPath() {
        return ironSourceAdapterPath;
    }

    private static boolean isGooglePath(String packageName) {
        // Slash form only; a dotted "com.google" name returns false.
        return (packageName != null && packageName.startsWith("com/google"));
    }

    public static boolean areBothGooglePaths(String p1, String p2) {
        return (isGooglePath(p1) && isGooglePath(p2));
    }

    // If "orig" matches "base" (as a prefix when "tail" is set), return the relocated counterpart of "base"
    // taken from "reloc" (all of "reloc" when "exact" is set); otherwise return an empty string
    private static String remapPath(String orig, String reloc, String base, String delim, boolean exact, boolean tail) {
        // With tail set, base only has to be a prefix of orig; otherwise the two must be equal.
        boolean eligible = tail ? orig.startsWith(base) : orig.equals(base);
        String result = "";
        if (eligible) {
            if (exact) {
                result = reloc;
            } else {
                // Escaping makes "." match literally rather than any character. The result takes
                // as many leading segments from reloc as base has, so reloc needs at least that
                // many.
                String[] relocParts = reloc.split("\\" + delim);
                String[] origParts = base.split("\\" + delim);
                result = relocParts[0];
                for (int i = 1; i < origParts.length; i++) {
                    result += delim;
                    result += relocParts[i];
                }
            }
        }
        return result;
    }

    public static void markFirebase(String fqPath) {
        // Only the dotted form is recognised.
        if (fqPath.startsWith("com.google.firebase")) {
            firebaseSeen = true;
        }
    }

    public static void migrateAnalytics() {
        PackageEntry firebaseInfo = SdkRegistry.getInstance().getSdkInfo("com.google.firebase.analytics");
        PackageEntry analyticsInfo = SdkRegistry.getInstance().getSdkInfo("com.google.android.gms.analytics");

        // Only applies when no Firebase package was seen
        if (firebaseInfo != null && !firebaseSeen) {
            // unregisterPackage and registerPackage are called with the same measurement package:
            // first for the Firebase analytics entry, then for the GMS analytics entry if present.
            // merge is called only in that case.
            SdkRegistry.getInstance().unregisterPackage("com.google.firebase.analytics", "com.google.android.gms.measurement");
            if (analyticsInfo != null) {
                SdkRegistry.getInstance().registerPackage("com.google.android.gms.analytics", "com.google.android.gms.measurement");
                firebaseInfo.merge(analyticsInfo);
            }
        }
    }

    public static void pruneAuth() {
        checkPruneAuth("com.google.firebase.auth");
        checkPruneAuth("com.google.android.gms.auth");
    }

    // Deactivate an active SDK that has fewer than 15 classes
    private static void checkPruneAuth(String sdkPackageName) {
        PackageEntry authSdkInfo = SdkRegistry.getInstance().getSdkInfo(sdkPackageName);
        // An SDK with exactly 15 classes stays active. Missing or inactive entries are left alone.
        if (authSdkInfo != null && authSdkInfo.isActive() && authSdkInfo.getMappedClasses().size() < 15) {
            SdkRegistry.getInstance().deactivateSdk(sdkPackageName);
        }
    }

    /**
     * Always the unrelocated default, unlike getFabricPackage.
     */
    public static String fabricPackageName() {
        return "io.fabric.sdk.android";
    }
}
