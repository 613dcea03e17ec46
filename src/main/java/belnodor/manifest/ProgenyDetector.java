package belnodor.manifest;

import java.util.Map;

import belnodor.R.ClassHierarchy;
import belnodor.R.ClassInfo;
import belnodor.R.PackageEntry;
import belnodor.R.SdkRegistry;
import belnodor.R.ViewRegistry;

/**
 * Finds the app's classes that derive from SDK classes ("progenies") and records them as the
 * SDK's dependents; in analysis runs also records the SDK's view classes.
 */
public class ProgenyDetector {

    public void detectProgenies() {
        for (Object o : ClassHierarchy.getInstance().getClasses().entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String className = (String) entry.getKey();
            if (!SdkRegistry.getInstance().lookupSdkPackage(className, false).isEmpty()) {
                continue;
            }
            PackageEntry sdk = sdkOfAncestor((ClassInfo) entry.getValue());
            if (sdk != null) {
                sdk.getDependents().add(className.replace('/', '.'));
            }
        }
    }

    /** The SDK of the nearest superclass that belongs to an SDK, or null. */
    private static PackageEntry sdkOfAncestor(ClassInfo classInfo) {
        ClassInfo current = classInfo;
        while (current != null && current.getSuperName() != null) {
            String sdk = SdkRegistry.getInstance().lookupSdkPackage(current.getSuperName(), false);
            if (!sdk.isEmpty()) {
                return SdkRegistry.getInstance().getSdkInfo(sdk);
            }
            current = ClassHierarchy.getInstance().getClass(current.getSuperName());
        }
        return null;
    }

    /** Every View subclass that belongs to an SDK is recorded as that SDK's view. */
    public static void markUsedViewsHierarchy() {
        for (Object o : ClassHierarchy.getInstance().getClasses().keySet()) {
            String className = (String) o;
            String sdk = SdkRegistry.getInstance().lookupSdkPackage(className, false);
            if (!sdk.isEmpty() && ClassHierarchy.getInstance().isView(className)) {
                ViewRegistry.getInstance().addViewClass(className.replace('/', '.'));
                SdkRegistry.getInstance().getSdkInfo(sdk).addView(className.replace('/', '.'));
            }
        }
    }
}
