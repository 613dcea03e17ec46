/*
 * Delivers deep links to Unity in two ways: by pushing each ACTION_VIEW data string to the
 * callback object as it arrives, and by letting Unity pull the last one through a static getter.
 * Both onCreate and onNewIntent route through sendDeepLinkingData, which also updates the shared
 * static field.
 */
package com.meldelix.PotterMatchUnityActivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Forwards ACTION_VIEW deep-link data from launch and from later intents to the Unity object
 * MeldelixUnityCallbacks.
 */
public class PotterMatchUnityActivity extends UnityPlayerActivity {

    private static final String TAG = "MeldelixUnityActivity";
    private static final String GAME_OBJECT = "MeldelixUnityCallbacks";
    private static final String GAME_METHOD_DEEPLINKING = "OnDeepLinkingCalled";

    /**
     * Static, so the last link outlives the activity instance within the process. It starts empty
     * and stays unchanged for intents that are not ACTION_VIEW.
     */
    private static String deepLinkingURIString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sendDeepLinkingData(getIntent());
        Log.d(TAG, "onCreate called!");
    }

    public void sendDeepLinkingData(Intent intent) {
        if(intent == null) {
            Log.d(TAG, "*******Intent NULL when calling deepLinking*******");
            return;
        }

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {

            // Assigned before the null check, so an ACTION_VIEW without data makes the getter
            // return null.
            deepLinkingURIString = intent.getDataString();
            if(deepLinkingURIString != null) {
                Log.d(TAG, "*******PotterMatchUnityActivity got a DeepLink");
                UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD_DEEPLINKING, deepLinkingURIString);
            } else {
                Log.d(TAG, "*******PotterMatchUnityActivity Deep-Linking string is null");
            }
        } else {
            Log.d(TAG, "*******Failed to call deeplink*******");
        }
    }

    // Public function to return the deeplink URI passed by the Intent to unity code
    public static String GetDeepLinksURIString() {
        Log.d(TAG, "*******Retrieving deep link URI: " + deepLinkingURIString);
        return deepLinkingURIString;
    }

    @Override
    public void onNewIntent(Intent intent) {
        try {
            Log.d(TAG, "***** PotterMatchUnityActivity onNewIntent");
            // keep getIntent() returning the latest intent
            setIntent(intent);
            // Any exception from this handling is logged and swallowed, so a bad intent does not
            // crash the activity.
            super.onNewIntent(intent);
            if (intent == null) {
                Log.d(TAG, "***** onNewIntent - intent was null");
                return;
            }
            sendDeepLinkingData(intent);
        } catch (Exception e) {
            Log.d(TAG, e.toString() + e.getMessage());
        }
    }
}
