// Stand-in for the Unity engine's com.unity3d.player.IPermissionRequestCallbacks.
package com.unity3d.player;

public interface IPermissionRequestCallbacks {
    void onPermissionGranted(String permission);

    void onPermissionDenied(String permission);

    void onPermissionDeniedAndDontAskAgain(String permission);
}
