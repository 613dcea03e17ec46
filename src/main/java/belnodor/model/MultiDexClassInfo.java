package belnodor.model;

import java.util.HashSet;

import org.jf.dexlib2.iface.Method;

import belnodor.R.ClassInfo;
import belnodor.R.ClassRef;

/**
 * The ClassInfo of androidx.multidex.MultiDex, whose install method the Application hook calls.
 */
public class MultiDexClassInfo extends ClassInfo {
    public MultiDexClassInfo(int accessFlags) {
        super("androidx/multidex/MultiDex", "java/lang/Object", new HashSet(), false, accessFlags);
    }

    /** MultiDex.install(Context), or null when the app's MultiDex has none. */
    public Method getInstallMethod() {
        for (Object o : getMethods()) {
            ClassRef ref = (ClassRef) o;
            if (ref.getName().equals("install") && ref.getMethod() != null) {
                return ref.getMethod();
            }
        }
        return null;
    }
}
