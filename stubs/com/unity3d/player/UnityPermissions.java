// Stand-in for the Unity engine's com.unity3d.player.UnityPermissions. A request asks the system
// (requestPermissions on the host activity) and keeps the callbacks until UnityPlayerActivity's
// onRequestPermissionsResult hands the answer on (on a device, what the user chose).
package com.unity3d.player;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public class UnityPermissions {

    /** The callbacks of each request still waiting for the system's answer, by request code. */
    static final Map<Integer, IPermissionRequestCallbacks> pending = new HashMap<>();
    private static int lastRequestCode;

    public static boolean hasUserAuthorizedPermission(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestUserPermissions(Activity activity, String[] permissions,
            IPermissionRequestCallbacks callbacks) {
        int requestCode = ++lastRequestCode;
        pending.put(requestCode, callbacks);
        activity.requestPermissions(permissions, requestCode);
    }
}
