package belnodor.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Names of the framework calls that hand an Intent or a Uri to the system: the context calls that
 * start components, and the Intent calls that set its data Uri.
 */
public class ComponentRegistry {
    private static ComponentRegistry instance;
    private final Set uriMethods = new HashSet(Arrays.asList("setData", "setDataAndType", "setDataAndNormalize", "setDataAndTypeAndNormalize"));

    public static ComponentRegistry getInstance() {
        if (instance == null) {
            instance = new ComponentRegistry();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public boolean isIntentMethod(String methodName) {
        return LifecycleMethodResolver.getInstance().isContextMethod(methodName);
    }

    public boolean isUriMethod(String methodName) {
        return uriMethods.contains(methodName);
    }
}
