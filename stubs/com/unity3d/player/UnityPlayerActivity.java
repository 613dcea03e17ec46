// Stand-in for the Unity engine's com.unity3d.player.UnityPlayerActivity: the host activity,
// without the engine's view. It hands the system's answer to a UnityPermissions request on.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity sets this in the UnityPlayer constructor instead.
        UnityPlayer.currentActivity = this;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Unity's version also calls setIntent and forwards the intent; this stub only calls
        // super.
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        IPermissionRequestCallbacks callbacks = UnityPermissions.pending.remove(requestCode);
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                callbacks.onPermissionGranted(permissions[i]);
            } else if (shouldShowRequestPermissionRationale(permissions[i])) {
                callbacks.onPermissionDenied(permissions[i]);
            } else {
                callbacks.onPermissionDeniedAndDontAskAgain(permissions[i]);
            }
        }
    }
}
