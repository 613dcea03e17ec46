// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (the engine can't run here).
// UnitySendMessage keeps each message for callers to read and prints it.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** The host activity, set when a UnityPlayerActivity is created. */
    public static Activity currentActivity;

    /** Every message sent to Unity, in order: {gameObject, method, message}. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
