/*
 * Each permission outcome from Unity sets haveResponse and calls SendResult with three flags. A
 * grant sends (true,false,false), a denial (false,true,false), and a denial with don't-ask-again
 * (false,true,true). SendResult wraps the flags and the permission name in a "response" map next
 * to the callbackKey, serializes it with Gson and sends it to Unity. When the key is null or
 * empty, nothing is sent, though haveResponse is still set.
 */
package com.meldelix.FCM;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.IPermissionRequestCallbacks;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the result of a Unity permission request back through
 * MeldelixUnityCallbacks.HandleCallbacks under the key given at construction.
 */
public class PotterModalPermissionRequestCallbacks implements
		IPermissionRequestCallbacks {

	private static final String TAG = "PermissionResponse";
	private static final String mUnityObject = "MeldelixUnityCallbacks";
	private static final String mUnityMethod = "HandleCallbacks";
	private String callbackKey;

	/**
	 * Public and set true by any of the three handlers. It is never reset, so it stays true after
	 * the first answer.
	 */
	public boolean haveResponse = false;

	public PotterModalPermissionRequestCallbacks(String callbackKey) {
		this.callbackKey = callbackKey;
	}

	public void onPermissionGranted(String permission) {

		Log.i(TAG, "******onPermissionGranted " + permission);

		haveResponse = true;

		SendResult(true, false, false, permission);

	}

	public void onPermissionDenied(String permission) {

		Log.i(TAG, "******onPermissionDenied " + permission);

		haveResponse = true;

		SendResult(false, true, false, permission);

	}

	public void onPermissionDeniedAndDontAskAgain(String permission) {

		Log.i(TAG,
				"******onPermissionDeniedAndDontAskAgain "
						+ permission);

		haveResponse = true;

		SendResult(false, true, true, permission);
	}

	private void SendResult(boolean granted, boolean denied,
			boolean dontAskAgain, String permission) {

		// A null or empty key suppresses the reply entirely.
		if (callbackKey != null && !callbackKey.isEmpty()) {

			Map<String, Object> argsDictionary = new HashMap<String, Object>();

			argsDictionary.put("callbackKey", callbackKey);

			Map<String, Object> response = new HashMap<String, Object>();
			response.put("granted", granted);
			response.put("denied", denied);
			response.put("dontAskAgain", dontAskAgain);
			response.put("permission", permission);

			argsDictionary.put("response", response);

			// convert to a JSON string
			java.lang.reflect.Type type = new TypeToken<HashMap<String, Object>>() {
			}.getType();
			// A grant for key "k1" yields
			// {"callbackKey":"k1","response":{"granted":true,"denied":false,"dontAskAgain":false,"permission":…}},
			// with map order not guaranteed.
			String callbackInfo = new Gson().toJson(argsDictionary, type);

			Log.d(TAG,
					"******onPermissionGranted Callback result: "
							+ callbackInfo);

			UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod,
					callbackInfo);

		}

	}

}
