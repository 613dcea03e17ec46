/*
 * Connects Firebase Cloud Messaging to a Unity game in two directions. Static entry points called
 * from Unity check whether notification permission must be requested and fetch an FCM token. Each
 * of them answers as a JSON string sent through UnitySendMessage to one fixed object and method:
 * "callbackKey" plus either "response" or "responseError". As a FirebaseMessagingService, the
 * class also receives data messages. A "payload" entry selects the legacy parser, and any other
 * message is read as a flat FCMv1 map. Both parsers gather title, text, optional rich image,
 * layouts, sound and a numeric id, then hand them to CreateNotification, which posts either a rich
 * or a standard notification.
 */
package com.meldelix.FCM;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPermissions;
import com.unity3d.player.UnityPlayer;
import com.meldelix.PotterMatchRichNotification.ImageNotification;
import com.meldelix.PotterMatchUnityActivity.PotterMatchUnityActivity;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixFCMManager extends FirebaseMessagingService {
    /**
     * Key of the data-message entry whose presence selects the legacy path. Its raw value is also
     * attached under the same name as an extra on the Intent that reopens the game.
     */
    public static final String BUNDLE_KEY_PAYLOAD = "payload";
    /**
     * Looked up in the message data (legacy) or in the flat payload (FCMv1). Only its digits are
     * kept, and they become the notification id.
     */
    public static final String ANDROID_COLLAPSE_KEY = "collapse_key";

    /**
     * The legacy payload nests its text under "android" with "alert", while the FCMv1 payload is
     * flat and uses "mer-alert" and "mer-subject". The remaining keys are read from the top level
     * on both paths.
     */
    public static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_V1 = "mer-alert";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert";
    public static final String PAYLOAD_JSON_KEY_TITLE = "title";
    public static final String PAYLOAD_JSON_KEY_SUBJECT = "mer-subject";
    public static final String PAYLOAD_JSON_KEY_RICH_IMAGE = "richImageKey";
    public static final String PAYLOAD_JSON_KEY_COLLAPSED_LAYOUT_ID = "collapsedLayoutId";
    public static final String PAYLOAD_JSON_KEY_EXPANDED_LAYOUT_ID = "expandedLayoutId";
    public static final String PAYLOAD_JSON_KEY_SOUND_ID = "soundId";

    /**
     * Every JSON reply to Unity, success or failure, goes to this receiver object and method, and
     * Unity tells replies apart by callbackKey.
     */
    private static final String mUnityObject = "MeldelixUnityCallbacks";
    private static final String mUnityMethod = "HandleCallbacks";

    private static final String TAG = "MeldelixFCMManager";

    /**
     * Runs on the UI thread of the given activity, or of UnityPlayer.currentActivity when it is
     * null, and sends exactly one reply under callbackKey unless that reply itself fails. When
     * permission is needed, the system request is started with a callbacks object built from
     * resultCallbackKey, so the user's answer arrives later through that object. This reply is
     * sent at once with permissionRequired true.
     */
    public static void _PostPermissionRequired(final Activity activity, final String callbackKey, final String resultCallbackKey) {

        (activity != null ? activity : UnityPlayer.currentActivity).runOnUiThread(new Runnable() {
            public void run() {

                try {
                    Log.d(TAG, "******PostPermissionRequired called");
                    //if passed in activity is null then revert to unity player as activity
                    Activity useActivity = activity;
                    if (useActivity == null) {
                        Log.d(TAG, "******PostPermissionRequired null activity passed in. Using UnityPlayer currentActivity instead");
                        useActivity = UnityPlayer.currentActivity;
                    }

                    Map<String, Object> pairs = new HashMap<>();
                    pairs.put("callbackKey", callbackKey);

                    Map<String, Object> subPairs = new HashMap<>();

                    // The SDK level is sent as a string while permissionRequired is a boolean,
                    // e.g. {"sdkVer":"34","permissionRequired":false,"reason":"notifsEnabled"}
                    // inside "response".
                    subPairs.put("sdkVer", Build.VERSION.SDK_INT + "");
                    // The checks run in order and the first match wins. Below Android 13 there is
                    // no POST_NOTIFICATIONS runtime permission to ask for. Enabled notifications
                    // or an already granted permission also need no request.
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU)
                    {
                        Log.d(TAG, "******PostPermissionRequired Skip OlderSDK: "+ Build.VERSION.SDK_INT);
                        subPairs.put("permissionRequired", false);
                        subPairs.put("reason","oldSDK");
                    }
                    else if (((NotificationManager)useActivity.getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled())
                    {
                        Log.d(TAG, "******PostPermissionRequired NotifsEnabled");
                        subPairs.put("permissionRequired", false);
                        subPairs.put("reason", "notifsEnabled");
                    }
                    else if (UnityPermissions.hasUserAuthorizedPermission(useActivity, Manifest.permission.POST_NOTIFICATIONS))
                    {
                        Log.d(TAG, "******PostPermissionRequired hasPermission");
                        subPairs.put("permissionRequired", false);
                        subPairs.put("reason", "hasPermission");
                    }
                    else {
                        subPairs.put("permissionRequired", true);
                        Log.d(TAG, "******PostPermissionRequired PermissionRequired MakeRequest");
                        // Started before the reply below is built, so the system dialog may
                        // already be showing when Unity receives permissionRequired true.
                        PotterModalPermissionRequestCallbacks perController = new PotterModalPermissionRequestCallbacks(resultCallbackKey);
                        UnityPermissions.requestUserPermissions(useActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, perController);
                    }

                    pairs.put("response", subPairs);


                    // The TypeToken gives Gson the generic map type, so the nested subPairs map is
                    // written as a JSON object. Key order in the output may vary because HashMap
                    // has no fixed order.
                    Type stringObjectMap = new TypeToken<HashMap<String, Object>>() {
                    }.getType();

                    String jsonResponse = new Gson().toJson(pairs, stringObjectMap);
                    Log.d(TAG, "******sending back the required PermissionRequest result: " + jsonResponse);

                    UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, jsonResponse);

                } catch (Exception e) {
                    // Any exception inside the runnable, including a missing activity, becomes a
                    // responseError reply under the same callbackKey.
                    sendFailure(callbackKey, "Exception:" + e.getMessage());
                }


            }
        });
    }



    /**
     * The activity must not be null, because there is no fallback as in _PostPermissionRequired
     * and the call sits outside any try. Control passes through two asynchronous steps: first
     * Google Play services are made available, then the token is fetched. Only after both succeed
     * does Unity get {"callbackKey":...,"response":{"deviceToken":...}}. Each stage that fails
     * sends its own failure message instead.
     */
    public static void _RegisterForFCM(final Activity activity, final String callbackKey) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

                    //ensure the GooglePlayServices library exists
                    Task<Void> updateTask = apiAvailability.makeGooglePlayServicesAvailable(activity);

                    //once the play services library has been updated, register the client to FCM
                    updateTask.addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> updateTask) {
                            // Stops the chain here so that no token fetch is started when Play
                            // services could not be made available.
                            if (!updateTask.isSuccessful()) {
                                sendFailure(callbackKey, "Failed to make GooglePlayServices available");
                                return;
                            }

                            try {
                                //fetch the token now that the library has been updated
                                Log.d(TAG, "******successfully updated GooglePlayServices");

                                // The token is only requested from inside the first listener,
                                // which keeps the two steps in order.
                                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(activity, new OnCompleteListener<String>() {
                                    @Override
                                    public void onComplete(@NonNull Task<String> fetchTokenTask) {
                                        try {
                                            // A failed fetch must return before getResult, because
                                            // getResult on an unsuccessful Task throws.
                                            if (!fetchTokenTask.isSuccessful()) {
                                                sendFailure(callbackKey, "Failed to register for Firebase ID");
                                                return;
                                            }

                                            Map<String, Object> pairs = new HashMap<>();
                                            pairs.put("callbackKey", callbackKey);

                                            Map<String, Object> subPairs = new HashMap<>();
                                            subPairs.put("deviceToken", fetchTokenTask.getResult());
                                            pairs.put("response", subPairs);

                                            Type stringObjectMap = new TypeToken<HashMap<String, Object>>() {
                                            }.getType();
                                            String jsonResponse = new Gson().toJson(pairs, stringObjectMap);

                                            Log.d(TAG, "******sending back the registrationId after registering with GCM: " + jsonResponse);

                                            UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, jsonResponse);

                                        } catch (Exception e) {
                                            sendFailure(callbackKey, e.getMessage());
                                        }
                                    }
                                });
                            } catch (IllegalStateException e) {
                                // Covers only a failure while starting the token request, and
                                // reports it under the same callbackKey as every other stage.
                                sendFailure(callbackKey, e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    sendFailure(callbackKey, e.getMessage());
                }
            }
        });
    }

    /**
     * Shared by both entry points and runs on whatever thread calls it. It builds
     * {"callbackKey":k,"responseError":msg}. When msg is null, as e.getMessage() can be, Gson's
     * default settings omit responseError, so Unity sees only callbackKey.
     */
    public static void sendFailure(String callbackKey, String errorMessage) {
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("callbackKey", callbackKey);
        pairs.put("responseError", errorMessage);

        Type stringObjectMap = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        String jsonResult = new Gson().toJson(pairs, stringObjectMap);

        Log.d(TAG, "******Failure CallbackKey: " + callbackKey + " error: " + jsonResult);

        UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, jsonResult);
    }

    /**
     * Chooses the parser by the presence of the "payload" entry. Every data entry is first logged
     * at error level, with the key used as the log tag.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        Map<String, String> messageData = message.getData();

        String packageName = getPackageName();
        Resources res = getResources();

        for (Map.Entry<String, String> kv : messageData.entrySet()) {
            Log.e(kv.getKey(), kv.getValue());
        }

        if (!messageData.containsKey(BUNDLE_KEY_PAYLOAD)) {
            Log.e(TAG, "******Bundle does not contain BUNDLE_KEY_PAYLOAD, must be FCMv1");
            Log.e(TAG, "******Debug only FCMv1 Payload= " + messageData.toString());



            // Wraps the whole data map as a JSON object, so on this path every value, including
            // collapse_key, is a string.
            JSONObject jsonPayload = new JSONObject(messageData);
            ProcessPushNotificationNewPayload(packageName, res, jsonPayload);
        }
        else
        {
            ProcessPushNotification(packageName,res,messageData);
        }
    }
    /**
     * Handles the legacy format: the "payload" entry holds a JSON string whose "android" object
     * carries the text. If either the string or the "android" object cannot be parsed, the method
     * returns and no notification is shown. The title comes from the top-level "title", and the
     * text is "" when "android" has no "alert", because optString returns an empty string for a
     * missing key.
     */
    private void ProcessPushNotification(final String packageName, Resources resources,final Map<String, String> messageData)
    {


        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Log.i(TAG, "******PN bundle contains payload");

        JSONObject payload = null;

        try {
            payload = new JSONObject(messageData.get(BUNDLE_KEY_PAYLOAD));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (payload == null) {
            Log.e(TAG, "******Payload JSON was not successfully parsed");
            return;
        }

        Log.i(TAG, "******Payload JSON successfully parsed");
        JSONObject jsonAndroid = null;
        try {
            jsonAndroid = payload.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonAndroid == null) {
            Log.e(TAG, "******Android JSON was not successfully parsed");
            return;
        }

        Log.i(TAG, "******Android JSON successfully parsed");

        String messageText;
        String pushTitle;

        messageText = "";
        pushTitle = GetTitle(packageName,resources,payload,PAYLOAD_JSON_KEY_TITLE);

        messageText = jsonAndroid.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);

        //optional payload data
        String richImageKey = "";
        String customCollapsedLayoutId = null;
        String customExpandedLayoutId = null;
        String soundId = null;
        // Tapping the notification reopens the game activity with the raw payload string exactly
        // as received.
        Intent backToAppIntent = new Intent(this,
                PotterMatchUnityActivity.class);
        backToAppIntent.putExtra(BUNDLE_KEY_PAYLOAD,messageData.get(BUNDLE_KEY_PAYLOAD));
        // The four optional keys are read in order inside one try. If reading one of them throws,
        // that key and every later one keep their defaults: empty rich image, and null layouts and
        // sound.
        try {
            if (payload.has(PAYLOAD_JSON_KEY_RICH_IMAGE)) {
                richImageKey = payload.getString(PAYLOAD_JSON_KEY_RICH_IMAGE);
                Log.i(TAG, "******Payload RichImageKey=" + richImageKey);
            } else {
                Log.i(TAG, "******No Rich Image Key in payload");
            }

            if (payload.has(PAYLOAD_JSON_KEY_COLLAPSED_LAYOUT_ID)) {
                customCollapsedLayoutId = payload.getString(PAYLOAD_JSON_KEY_COLLAPSED_LAYOUT_ID);
                Log.i(TAG, "******Payload collapseLayoutId=" + customCollapsedLayoutId);
            } else {
                Log.i(TAG, "******No collapseLayoutId key in payload");
            }

            if (payload.has(PAYLOAD_JSON_KEY_EXPANDED_LAYOUT_ID)) {
                customExpandedLayoutId = payload.getString(PAYLOAD_JSON_KEY_EXPANDED_LAYOUT_ID);
                Log.i(TAG, "******Payload expandedLayoutId=" + customExpandedLayoutId);
            } else {
                Log.i(TAG, "******No expandedLayoutId key in payload");
            }

            if (payload.has(PAYLOAD_JSON_KEY_SOUND_ID)) {
                soundId = payload.getString(PAYLOAD_JSON_KEY_SOUND_ID);
                Log.i(TAG, "******Payload soundId=" + soundId);
            } else {
                Log.i(TAG, "******No soundId key in payload");
            }

        }
        catch(Exception e)
        {
            Log.i(TAG, "******Custom Payload Exception");
            e.printStackTrace();
        }

        //Get the collapse_key, if one exists we know the android specific data, otherwise, use the default group 1
        final String collapseKey;
        int idInt;
        // Digits are kept and everything else dropped before parsing, so "group_12a3" becomes id
        // 123. A key with no digits leaves an empty string, and parseInt then throws
        // NumberFormatException, as it does for more digits than an int holds (over 2147483647).
        // Either case keeps the default 1, as a message without a key does.
        if (messageData.containsKey(ANDROID_COLLAPSE_KEY)) {
            collapseKey = messageData.get(ANDROID_COLLAPSE_KEY)
                    .replaceAll("[^0-9]+", "");
            // After replaceAll only digits remain, so there is nothing for trim to remove.
            collapseKey.trim();
            try {
                idInt = Integer.parseInt(collapseKey);
            } catch (NumberFormatException e) {
                idInt = 1;
                e.printStackTrace();
            }
            Log.i(TAG, " Android Collapse_key id = " + idInt);
        }
        else
        {
            idInt = 1;
            Log.w(TAG, " No Android Collapse_key set. PN will default to 1 and replace");
        }
        CreateNotification(packageName,resources,manager,pushTitle,messageText,backToAppIntent,richImageKey,customCollapsedLayoutId,customExpandedLayoutId,soundId, idInt);
    }

    /**
     * Resolves the title by precedence: the payload's value under titleKey, else the app string
     * resource named "pushNotifTitle" found by name in this package, else the fixed English
     * default. getIdentifier returns 0 when no such resource exists, which keeps the default. Any
     * exception keeps whatever value had been set so far.
     */
    private String GetTitle(final String packageName, Resources resources, JSONObject payload, String titleKey)
    {
        String pushTitle = "You got a new message!";
        try {
            if (payload.has(titleKey)) {
                pushTitle = payload.getString(titleKey);
            } else {
                int stringID = resources.getIdentifier("pushNotifTitle", "string",
                        packageName);

                if (stringID != 0) {
                    pushTitle = resources.getString(stringID);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return pushTitle;
    }

    /**
     * Handles the flat FCMv1 format, where the title comes from "mer-subject" and the text from
     * "mer-alert". Unlike the legacy path, the Intent extra is the whole data map serialized back
     * to JSON, not a single raw string.
     */
    private void ProcessPushNotificationNewPayload(final String packageName, Resources resources,final JSONObject payload)
    {


        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Log.i(TAG, "******DEBUG ONLY payload= " + payload.toString());


        String messageText;
        String pushTitle;

        pushTitle = GetTitle(packageName,resources,payload,PAYLOAD_JSON_KEY_SUBJECT);
        messageText = payload.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_V1);

        //optional payload data
        String richImageKey = "";
        String customCollapsedLayoutId = null;
        String customExpandedLayoutId = null;
        String soundId = null;
        // Starts at 1 and only changes if the collapse key parses. For example, "abc" reduces to
        // "", parseInt throws, the general catch below logs it, and the id stays 1.
        int idInt = 1;
        Intent backToAppIntent = new Intent(this,
                PotterMatchUnityActivity.class);

        backToAppIntent.putExtra(BUNDLE_KEY_PAYLOAD,payload.toString());
        try {
            if (payload.has(PAYLOAD_JSON_KEY_RICH_IMAGE)) {
                richImageKey = payload.getString(PAYLOAD_JSON_KEY_RICH_IMAGE);
                Log.i(TAG, "******Payload RichImageKey=" + richImageKey);
            } else {
                Log.i(TAG, "******No Rich Image Key in payload");
            }

            if (payload.has(PAYLOAD_JSON_KEY_COLLAPSED_LAYOUT_ID)) {
                customCollapsedLayoutId = payload.getString(PAYLOAD_JSON_KEY_COLLAPSED_LAYOUT_ID);
                Log.i(TAG, "******Payload collapseLayoutId=" + customCollapsedLayoutId);
            } else {
                Log.i(TAG, "******No collapseLayoutId key in payload");
            }

            if (payload.has(PAYLOAD_JSON_KEY_EXPANDED_LAYOUT_ID)) {
                customExpandedLayoutId = payload.getString(PAYLOAD_JSON_KEY_EXPANDED_LAYOUT_ID);
                Log.i(TAG, "******Payload expandedLayoutId=" + customExpandedLayoutId);
            } else {
                Log.i(TAG, "******No expandedLayoutId key in payload");
            }

            if (payload.has(PAYLOAD_JSON_KEY_SOUND_ID)) {
                soundId = payload.getString(PAYLOAD_JSON_KEY_SOUND_ID);
                Log.i(TAG, "******Payload soundId=" + soundId);
            } else {
                Log.i(TAG, "******No soundId key in payload");
            }


            //Get the collapseKey, if one exists we know the android specific data, otherwise, use the default group 1
            final String collapseKey;
            // Read last inside the same try as the optional keys, so an exception on any earlier
            // key skips the collapse key and leaves the id at 1.
            if (payload.has(ANDROID_COLLAPSE_KEY)) {
                collapseKey = payload.getString(ANDROID_COLLAPSE_KEY)
                        .replaceAll("[^0-9]+", "");
                collapseKey.trim();
                idInt = Integer.parseInt(collapseKey);
                Log.i(TAG, " Android Collapse_key id = " + idInt);
            }
            else
            {
                Log.w(TAG, " No Android Collapse_key set. PN will default to 1 and replace");
            }
        }
        catch(Exception e)
        {
            Log.i(TAG, "******Custom Payload Exception");
            e.printStackTrace();
        }

        CreateNotification(packageName,resources,manager,pushTitle,messageText,backToAppIntent,richImageKey,customCollapsedLayoutId,customExpandedLayoutId,soundId, idInt);

    }
    /**
     * Both parsers end here with the same fields. On Android O and later it first creates the
     * app's single channel, then posts either the rich notification or a standard one. The id,
     * combined with a fixed tag in the standard case, decides which earlier notification a new one
     * replaces.
     */
    private void CreateNotification(final String packageName, Resources resources, NotificationManager manager, final String pushTitle, final String messageText, final Intent backToAppIntent, final String richImageKey, final String customCollapsedLayoutId, final String customExpandedLayoutId, final String soundId, final int idInt)
    {
        // "miscellaneous" is kept only below Android O, where channels do not exist. It is still
        // passed on to ImageNotification.
        String channelId = "miscellaneous";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "com.meldelix.pottermatch.N1";
            // The channel id is fixed and the channel is created on every message. Android keeps
            // the settings of a channel that already exists, so the sound, lights and importance
            // set here only take effect the first time the channel is created.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Potter Notification",
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (soundId != null && !soundId.isEmpty()) {
                String soundPath = "android.resource://" + packageName + "/raw/" + soundId;
                Uri uri = Uri.parse(soundPath);

                try {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();

                    channel.setSound(uri,audioAttributes);
                    Log.i(TAG, "******Notification setSound done " + soundPath);
                } catch (Exception e) {
                    Log.i(TAG, "******Notification setSound failed");
                    e.printStackTrace();
                }
            }
            notificationManager.createNotificationChannel(channel);
        }
        // A non-empty rich image key hands everything, including the id and sound, to
        // ImageNotification, and the standard notification below is not built.
        if (richImageKey != null && !richImageKey.isEmpty()) {
            Log.i(TAG, "******Notification Create Rich Notification");
            final ImageNotification iNotif = new ImageNotification(channelId,this, backToAppIntent, pushTitle,
                    messageText, richImageKey, idInt,customCollapsedLayoutId,customExpandedLayoutId,soundId);
            iNotif.execute();

        } else {
            Log.i(TAG, "******Notification Create Standard Notification");
            // The small icon is found by the drawable name "notification_icon", and getIdentifier
            // gives 0 when the app has none.
            int SmallIconId = resources.getIdentifier("notification_icon", "drawable", packageName);
            Log.i(TAG, "SmallIconId: " + SmallIconId);
            // Request code 0 with FLAG_UPDATE_CURRENT means every standard notification shares one
            // PendingIntent, since extras are not part of its identity. Each new message
            // overwrites the payload extra, so tapping an older notification delivers the latest
            // payload. Android 12 and later require a mutability flag, hence FLAG_IMMUTABLE there.
            PendingIntent pintent = PendingIntent.getActivity(
                    this,
                    0,
                    backToAppIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notifBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notifBuilder = new NotificationCompat.Builder(this, channelId);
            else
                notifBuilder = new NotificationCompat.Builder(this);
            // BigTextStyle shows the full text when the notification is expanded. DEFAULT_SOUND
            // matters only below Android O, since from O on the channel's sound applies.
            notifBuilder.setSmallIcon(SmallIconId)
                    .setContentTitle(pushTitle)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                    .setAutoCancel(true)
                    .setContentText(messageText)
                    .setDefaults(Notification.DEFAULT_SOUND);

            // The large icon comes from the "app_icon" drawable and is skipped when the resource
            // is missing or decoding yields null.
            int LargeIconId = resources.getIdentifier("app_icon", "drawable", packageName);

            if (LargeIconId != 0) {
                Bitmap largeIcon = BitmapFactory.decodeResource(resources, LargeIconId);

                if (largeIcon != null)
                    notifBuilder.setLargeIcon(largeIcon);
            }

            notifBuilder.setContentIntent(pintent);

            // The fixed tag plus idInt identifies the notification, so a new one with the same id
            // replaces the old one. For example, two messages without a collapse key both use id
            // 1, and the second replaces the first.
            manager.notify("com.meldelix.pottermatch",
                    idInt,
                    notifBuilder.build());
        }


    }
}
