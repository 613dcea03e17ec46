/*
 * Connects a Unity-side caller to the compliance web view and sends every web view event back
 * through AgeGateInterface.SendData as a JSON string. DisplayWebView creates a
 * ComplianceViewController. That controller gets a delegate that supplies Unity's current activity
 * and a listener that is the inner callback class. nativeToJavascript and dispose act through that
 * controller, so DisplayWebView must run first. Each outgoing message carries the callbackId given
 * to the constructor so the receiver can match it to its request.
 */
package com.meldelix.services.compliance;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ComplianceUnityAdapter {
    private static final String TAG = "ComplianceUnityAdapter";

    private final String mCallbackId;
    private final String mGameObjectName;
    private AgeGateInterface mAgeGateInterface;
    private ComplianceViewController mComplianceViewController;

    public ComplianceUnityAdapter(String gameObjectName, String callbackId,AgeGateInterface aGI) {
        mGameObjectName = gameObjectName;
        mCallbackId = callbackId;
        mAgeGateInterface = aGI;
    }


    public void DisplayWebView(String url, String payload){
        Log.d(TAG, "Display Web View with url: "+url);

        mComplianceViewController = new ComplianceViewController(new ComplianceUnityActivityDelegate(), new CompliancePluginCallbackListener());
        mComplianceViewController.DisplayWebView(url, payload);
    }
    /**
     * String.replace swaps every occurrence of the literal, not just the first.
     */
    public String fixupPayload(String str, String literal, String replacement){
        return str.replace(literal,replacement);
    }


    public void nativeToJavascript(String payload){
        // Strips the quotes around embedded JSON objects, so {"cfg":"{"a":1}"} becomes
        // {"cfg":{"a":1}}. Any string value that merely begins with { or ends with } loses its
        // quote too.
        payload = fixupPayload(payload, "\"{", "{");
        payload = fixupPayload(payload, "}\"", "}");
        mComplianceViewController.NativeToJavascript(payload);

    }

    public void dispose(){
        mComplianceViewController.DismissWebViewFragment();
    }

    // IComplianceActivityDelegate implementation
    private class ComplianceUnityActivityDelegate implements ComplianceViewController.IComplianceActivityDelegate {
        @Override
        public Activity getActivity() {
            return UnityPlayer.currentActivity;
        }
    }

    // IComplianceGateListener implementation
    private class CompliancePluginCallbackListener implements IComplianceGateListener {
        @Override
        public void onResponseReceived(ComplianceGateResult result) {
            Log.d(TAG, "Callback from Fragment with result");

            // JSONObject turns the nested map into a nested object, giving
            // {"callbackId":…,"data":{"status":…,"response":…},"error":…}.
            HashMap<String, Object> data = new HashMap<>();
            data.put("status", result.mStatusCode);
            data.put("response", result.mResponse);

            HashMap<String, Object> payload = new HashMap<>();
            payload.put("callbackId", mCallbackId);
            payload.put("data", data);
            payload.put("error",result.mError);
            JSONObject obj = new JSONObject(payload);
            String output = obj.toString();
            mAgeGateInterface.SendData(output);
        }

        @Override
        public void onResponseReceived(String data) {
            Map<String, Object> payload = new HashMap<>();
            payload.put("callbackId", mCallbackId);
            // The string goes in as a JSON string value and is not parsed. A page message like
            // {"action":"Loaded"} therefore arrives quoted and escaped inside data.
            payload.put("data", data);
            JSONObject obj = new JSONObject(payload);
            String output = obj.toString();
            mAgeGateInterface.SendData(output);
        }
    }
}
