/*
 * Turns ADM deliveries into Android notifications and relays registration results. ADM intents
 * arrive through the nested receiver, and onMessage passes any non-empty extras to
 * showPushnotification. That method parses the "payload" string as JSON, requires its "android"
 * object, picks a title and posts a notification on the "default" channel, which initChannels
 * creates on API 26+. Tapping the notification opens PotterMatchUnityActivity with the raw
 * payload. Registration callbacks go to MeldelixADMManager's static senders, which answer Unity.
 * The json and mNotificationManager fields and the static currentContext are overwritten on every
 * message shown.
 */
package com.meldelix.ADM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.meldelix.PotterMatchUnityActivity.PotterMatchUnityActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives ADM messages and registration events, shows a notification for each message that
 * carries a payload, and passes registration results to MeldelixADMManager.
 */
public class MeldelixADMIntentService extends ADMMessageHandlerBase {

	private static final String TAG = "MeldelixADMIntentService";
	public static final String ANDROID_COLLAPSE_KEY = "collapse_key";
	public static final String BUNDLE_KEY_PAYLOAD = "payload";
	public static final String PAYLOAD_JSON_KEY_TITLE = "title";
	public static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";
	public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert";

	/**
	 * Holds the payload parsed for the latest message. It is reset to null when parsing fails, so
	 * the null check that follows stops before any notification is built.
	 */
	private JSONObject json = null;
	private NotificationManager mNotificationManager = null;

	/**
	 * Passing this handler class to ADMMessageReceiver routes the ADM intents it receives into
	 * MeldelixADMIntentService.
	 */
	public static class MeldelixADMBroadcastReceiver extends ADMMessageReceiver {
		public MeldelixADMBroadcastReceiver() {
			super(MeldelixADMIntentService.class);
			Log.d(TAG, "MeldelixADMBroadcastReceiver called");
		}
	}

	/**
	 * Public and static, and set to the application context each time a payload is handled, so its
	 * value outlives this handler instance.
	 */
	public static Context currentContext;

	public MeldelixADMIntentService() {
		super(MeldelixADMIntentService.class.getName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Returns without posting anything when the bundle has no "payload", the payload isn't valid
	 * JSON, or it lacks an "android" object. Otherwise it posts exactly one notification.
	 */
	private void showPushnotification(Bundle bundle) {

		Context context = getApplicationContext();

		currentContext = context;
		// Kept only when the payload has no "title" and the app has no pushNotifTitle string
		// resource.
		String messageTitle = "You got a new message!";
		JSONObject androidPayload = null;

		if (currentContext == null) {
			Log.e(TAG, "CurrentContext cannot be null inside the MeldelixADMIntentService");
			return;
		}

		if (!bundle.containsKey(BUNDLE_KEY_PAYLOAD)) {
			Log.e(TAG, "Bundle does not contain BUNDLE_KEY_PAYLOAD");
			return;
		} else {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Log.i(TAG, "PN bundle contains payload");

			try {
				json = new JSONObject(bundle.getString(BUNDLE_KEY_PAYLOAD));
			} catch (JSONException e) {
				json = null;
				e.printStackTrace();
			}

			if (json == null) {
				Log.e(TAG, "Payload JSON was not successfully parsed");
				return;
			}

			Log.i(TAG, "Payload JSON was successfully parsed");

			try {
				// getJSONObject throws when "android" is missing or isn't an object.
				// androidPayload then stays null and the next check returns.
				androidPayload = json.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (androidPayload == null) {
				Log.e(TAG, "Android JSON was not successfully parsed");
				return;
			}

			Log.i(TAG, "Android JSON was successfully parsed");

			try {
				// A top-level "title" wins over the resource, and getIdentifier returns 0 when
				// pushNotifTitle doesn't exist, so the default stays.
				if (json.has(PAYLOAD_JSON_KEY_TITLE)) {
					messageTitle = json.getString(PAYLOAD_JSON_KEY_TITLE);
				} else {
					// Get title from strings.xml
					Resources res = currentContext.getResources();
					int resId = res.getIdentifier("pushNotifTitle", "string", currentContext.getPackageName());

					if (resId != 0) {
						messageTitle = res.getString(resId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.i(TAG, "Android part of the payload JSON successfully parsed");

			// optString yields "" when "alert" is absent. For example, {"android":{}} shows a
			// notification with a title but empty text.
			String message = androidPayload.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);

			// Get the small icon from the drawables
			int resId = currentContext.getResources().getIdentifier("notification_icon", "drawable",
					currentContext.getPackageName());
			// resId is 0 when no notification_icon drawable exists in the package.
			Log.i(TAG, "SmallIconId: " + resId);

			Intent notificationIntent = new Intent(this, PotterMatchUnityActivity.class);
			notificationIntent.putExtra(BUNDLE_KEY_PAYLOAD, bundle.getString(BUNDLE_KEY_PAYLOAD));
			// Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so they share one
			// PendingIntent, and its "payload" extra is replaced by the newest message's.
			PendingIntent contentIntent = PendingIntent.getActivity(currentContext, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// get the large icon
			int bigIconId = currentContext.getResources().getIdentifier("android_icon_192", "drawable",
					currentContext.getPackageName());
			Bitmap bigIcon = BitmapFactory.decodeResource(getResources(), bigIconId);
			// Runs before notify so the "default" channel the builder names already exists on API
			// 26+.
			initChannels(this);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "default")
					.setSmallIcon(resId)
					.setLargeIcon(bigIcon)
					.setDefaults(NotificationCompat.DEFAULT_SOUND)
					.setContentTitle(messageTitle)
					// Set big text style.
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setAutoCancel(true)
					.setContentText(message);

			// Set the intent that will fire when the user taps the
			// notification.
			mBuilder.setContentIntent(contentIntent);
			// Used whenever there is no collapse_key or its digits can't be parsed, so such
			// messages replace one another.
			int notificationId = 1;

			// Gets the id to be used in PN updates by checking the collapse_key
			// field
			if (bundle.containsKey(ANDROID_COLLAPSE_KEY)) {
				String collapseKey = bundle.getString(ANDROID_COLLAPSE_KEY);
				// Only digits are kept, so a key of "msg42" becomes id 42, and messages with the
				// same digits replace each other. A key with no digits, or more than an int holds,
				// keeps the default 1.
				collapseKey = collapseKey.replaceAll("[^0-9]+", "");
				collapseKey.trim();
				try {
					notificationId = Integer.parseInt(collapseKey);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				Log.i(TAG, " Android Collapse_key id = " + notificationId);
			} else {
				Log.w(TAG, " No Android Collapse_key set. PN will default to 1 and replace");
			}

			// The tag and id together identify the notification. A later message with the same id
			// replaces it instead of adding another.
			mNotificationManager.notify("com.meldelix.hpmatch", notificationId, mBuilder.build());

		}
	}

	/**
	 * Does nothing below API 26. It runs for each message, and creating a channel whose id already
	 * exists doesn't add a second channel.
	 */
	public void initChannels(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel = new NotificationChannel("default", "Channel name", NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription("Channel description");
		notificationManager.createNotificationChannel(channel);
	}

	@Override
	protected void onRegistered(String newRegistrationId) {

		Log.d(TAG, "onRegistered received RegistrationId: "
				+ newRegistrationId);
		// The manager attaches the callbackKey of the latest registration request and sends the id
		// to Unity.
		MeldelixADMManager.sendRegistrationId(newRegistrationId);
	}

	@Override
	protected void onMessage(Intent intent) {
		Log.i(TAG, "onMessage received a message");
		final Bundle extras = intent.getExtras();
		Log.v(TAG,
					"Bundle keys "
							+ Arrays.toString(extras.keySet().toArray()));

			// An empty extras bundle produces no notification.
			if (!extras.isEmpty()) {
				Log.i(TAG, "Received: " + extras.toString());
				showPushnotification(extras);
			}

	}

	@Override
	protected void onRegistrationError(String newRegistrationError) {

		Log.d(TAG, "onRegistrationError :" + newRegistrationError);
		// Reported to Unity as "responseError" under the latest registration callbackKey.
		MeldelixADMManager.sendRegistrationError(newRegistrationError);

	}

	@Override
	protected void onUnregistered(String registrationId) {

		// Only logged; nothing is sent to Unity on unregistration.
		Log.d(TAG, "ADM onUnregistered :" + registrationId);

	}
}
