// Stand-in for the Unity engine's com.unity3d.player.UnityPermissions. A request answers each
// permission with what the system holds for the app (on a device, what the user chose).
package com.unity3d.player;

import android.app.Activity;
import android.content.pm.PackageManager;

public class UnityPermissions {

    public static boolean hasUserAuthorizedPermission(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestUserPermissions(Activity activity, String[] permissions,
            IPermissionRequestCallbacks callbacks) {
        for (String permission : permissions) {
            if (hasUserAuthorizedPermission(activity, permission)) {
                callbacks.onPermissionGranted(permission);
            } else {
                callbacks.onPermissionDenied(permission);
            }
        }
    }
}
