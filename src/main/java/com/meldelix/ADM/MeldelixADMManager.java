/*
 * Registers the device with ADM on request from Unity and reports the outcome asynchronously.
 * _RegisterForADM runs on the UI thread, stores the callbackKey and creates ADM reflectively. It
 * then either starts registration or reports an existing id at once. A started registration
 * finishes later in MeldelixADMIntentService, which calls sendRegistrationId or
 * sendRegistrationError. Those read the static registerCallbackKey, so a newer request made before
 * an older one is answered relabels the older one's reply.
 */
package com.meldelix.ADM;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridges ADM registration to Unity. Every reply is a JSON map sent to
 * MeldelixUnityCallbacks.HandleCallbacks, and it always includes the callbackKey of the latest
 * registration request.
 */
public class MeldelixADMManager {

	private static final String TAG = "MeldelixADM";
	private static final String mUnityObject = "MeldelixUnityCallbacks";
	private static final String mUnityMethod = "HandleCallbacks";
	/**
	 * Null until the first _RegisterForADM call. It is read later, possibly from the ADM intent
	 * service, by both send methods.
	 */
	private static String registerCallbackKey;

	public static void _RegisterForADM(final Activity activity,
			final String callbackKey) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, "******Calling _RegisterForADM");
				boolean bRegistrationStarted = false;

				// Make sure that this device supports ADM.
				ADM adm = null;
				try {
					// Class.forName and the reflective constructor throw when ADM isn't available.
					// The Exception and Error catches below turn that into the unsupported reply.
					Class<?> c = Class.forName("com.amazon.device.messaging.ADM");
					Constructor<?> cons = c.getConstructor(Context.class);
					// Stored before startRegister so the asynchronous onRegistered reply finds the
					// key.
					registerCallbackKey = callbackKey;
					adm = (ADM) cons.newInstance(activity);

					if (adm.isSupported()) {
						// Register only when there is no current
						// registration ID yet.
						final String currentRegistrationId = adm
								.getRegistrationId();
						// A null id means the device isn't registered yet. startRegister's result
						// arrives later through onRegistered or onRegistrationError.
						if (currentRegistrationId == null) {

							Log.d(TAG, "Start ADM Register");
							// Start the registration process.
							adm.startRegister();
						} else {
							Log.d(TAG, "ADM already have Registration Id :"
									+ currentRegistrationId);
							// Answers synchronously, with the same JSON shape as the asynchronous
							// path.
							sendRegistrationId(currentRegistrationId);
						}

						// Reached in both branches; it stays false when isSupported returns false
						// or any step threw.
						bRegistrationStarted = true;
					}

				} catch (Exception e) {
					Log.e(TAG, "ADM register failed");
					e.printStackTrace();
				} catch (Error e) {
					Log.e(TAG, "ADM register failed");
					e.printStackTrace();
				}

				if (!bRegistrationStarted) {
					Log.d(TAG,
							"You cannot register for ADM since the device is not supported");
					Map<String, Object> argsDictionary = new HashMap<String, Object>();

					// Uses the key passed to this call rather than the static field.
					argsDictionary.put("callbackKey", callbackKey);
					argsDictionary
							.put("responseError",
									"You cannot register for ADM since the device is not supported");

					// convert to a JSON string
					java.lang.reflect.Type type = new TypeToken<HashMap<String, Object>>() {
					}.getType();
					// Yields, for key "k1", {"callbackKey":"k1","responseError":"You cannot
					// register for ADM since the device is not supported"}.
					String callbackInfo = new Gson().toJson(argsDictionary,
							type);
					Log.d(TAG,
							"******sending back the registrationId after registering with ADM: "
									+ callbackInfo);
					UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod,
							callbackInfo);
				}
			}
		});
	}

	public static void sendRegistrationId(String regId) {

		Map<String, Object> argsDictionary = new HashMap<String, Object>();

		argsDictionary.put("callbackKey", registerCallbackKey);
		Map<String, String> response = new HashMap<String, String>();
		// For key "k1" the JSON is
		// {"callbackKey":"k1","response":{"deviceToken":<regId>,"transport":"ADM"}}.
		response.put("deviceToken", regId);
		response.put("transport", "ADM");
		argsDictionary.put("response", response);

		// convert to a JSON string
		java.lang.reflect.Type type = new TypeToken<HashMap<String, Object>>() {
		}.getType();
		String callbackInfo = new Gson().toJson(argsDictionary, type);

		Log.d(TAG,
				"******sending back the registrationId after registering with ADM: "
						+ callbackInfo);

		UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, callbackInfo);
	}

	public static void sendRegistrationError(String error) {

		Map<String, Object> argsDictionary = new HashMap<String, Object>();

		argsDictionary.put("callbackKey", registerCallbackKey);
		argsDictionary.put("responseError", error);

		// convert to a JSON string
		java.lang.reflect.Type type = new TypeToken<HashMap<String, Object>>() {
		}.getType();
		String callbackInfo = new Gson().toJson(argsDictionary, type);

		Log.d(TAG,
				"******sending back the registration error after registering with ADM: "
						+ callbackInfo);

		UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, callbackInfo);

	}

}
