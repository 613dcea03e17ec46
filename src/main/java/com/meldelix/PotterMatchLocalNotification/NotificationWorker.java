/*
 * WorkManager job that, on Android 12 and later, posts the notification from the alarm's extras,
 * received as the all-string map built by NotificationBroadcastReceiver. It follows the same steps
 * as NotificationService: read the id, then post either through ImageNotification or as a plain
 * notification, then remove the id from the pending set in shared preferences. The work always
 * reports success.
 */
package com.meldelix.PotterMatchLocalNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.meldelix.PotterMatchRichNotification.ImageNotification;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NotificationWorker extends Worker {

    private final static String TAG = "NotificationWorker";
    /**
     * The context given by WorkManager, used for system services, the package name and
     * preferences.
     */
    Context currentContext;

	public NotificationWorker(Context context, WorkerParameters params) {
		super(context, params);
        currentContext = context;
	}

    @Override
    public Result doWork() {
        Log.d(TAG, "workmanager do work");
        triggerNotification();
        // Success is returned even when posting failed inside, so WorkManager never retries this
        // job.
        return Result.success();
    }

    private void triggerNotification() {
		String channelId = "";
		String richImageKey = "";
		String soundName = "";
		String collapsedLayout = "";
		String expandedLayout = "";

		Log.d(TAG, "notify local notification");

        // Every value here is a string, as written by the receiver, so numeric fields have to be
        // parsed back.
        Map<String, Object> map = getInputData().getKeyValueMap();
	
		channelId = this.createNotificationChannel();
		Intent intentForNotification = new Intent( currentContext.getPackageName() + ".NOTIFICATION");
		intentForNotification.setPackage(currentContext.getPackageName());
		int id = 0;

		if (map.containsKey("userInfo")) {
			intentForNotification.putExtra("userInfo", map.get("userInfo").toString());
		}

		if(map.containsKey("id")) {
			// For example, "3" becomes 3; a missing id leaves 0, which is also the id removed from
			// the pending set below.
			id = Integer.parseInt(map.get("id").toString());
		}

		if (map.containsKey("richImageKey")) {
			richImageKey =map.get("richImageKey").toString();
		}

		if (map.containsKey("soundName")) {
			soundName = map.get("soundName").toString();
		}

		if (map.containsKey("collapsedLayout")) {
			collapsedLayout = map.get("collapsedLayout").toString();
		}

		if (map.containsKey("expandedLayout")) {
			expandedLayout = map.get("expandedLayout").toString();
		}

		if (richImageKey != null && !richImageKey.isEmpty()) {
            Log.d(TAG, "Rich image not null, do image notification");
			// there is image, process image notification
			Log.i(TAG, "RichImageKey found. Using ImageNotification");
			new ImageNotification(channelId, currentContext, intentForNotification, map.get("alertTitle").toString(), map.get("alertBody").toString(), richImageKey, id, collapsedLayout, expandedLayout, soundName).execute();
		} else {
            Log.d(TAG, "Do regular notification");

			// no image, simple notification
			Notification notification = createNotification(channelId, map, intentForNotification, id);

			try {
				NotificationManager notifyMgr = (NotificationManager) currentContext.getSystemService(Context.NOTIFICATION_SERVICE);
				Log.i(TAG, "using notificationManager.notify using with stacking/replace id = " + id);
                notifyMgr.notify(id, notification);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Same pending-set cleanup as the service, but apply writes the change in the background
		// instead of blocking like commit.
		SharedPreferences sharedPreferences = currentContext.getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS);

		if (sharedPreferences != null) {
			Set<String> tmpSet = new HashSet<String>(sharedPreferences.getStringSet(MeldelixLocalNotification.localNotifID, new HashSet<String>()));
			if (tmpSet.remove(String.valueOf(id))) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putStringSet(MeldelixLocalNotification.localNotifID, tmpSet);
				editor.apply();
			}
		}
    }

	/**
	 * Creates Notification object for a notification
	 * @param  channelId String of channel id
	 * @param  map Data from input data
	 * @param  intent The intent opened when notification is tapped.
	 * @param  id The notification id, also the request code of its tap intent.
	 * @return     Notification for the Notification Manager to use
	 */
	private Notification createNotification(String channelId, Map<String, Object> map, Intent intent, int id) {

		// Builds with the application context, so the notification and its tap intent do not
		// depend on the worker's own context.
		Context context = currentContext.getApplicationContext();
		NotificationCompat.Builder notificationBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder  = new NotificationCompat.Builder(context, channelId);
		} else {
			notificationBuilder = new NotificationCompat.Builder(context);
		}
	  	notificationBuilder.setAutoCancel(true);

		int flag = PendingIntent.FLAG_UPDATE_CURRENT;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {	
			flag |= PendingIntent.FLAG_IMMUTABLE;
		}

	    // The notification id as request code gives each notification its own PendingIntent, so a
	    // later one leaves the userInfo of earlier ones alone.
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flag);
	    notificationBuilder.setContentIntent(pendingIntent);

	    if (map.containsKey(MeldelixLocalNotification.Keys.TICKER)) {
            notificationBuilder.setTicker(map.get(MeldelixLocalNotification.Keys.TICKER).toString());
        }
	    if (map.containsKey(MeldelixLocalNotification.Keys.TITLE)) {
            notificationBuilder.setContentTitle(map.get(MeldelixLocalNotification.Keys.TITLE).toString());
        }
	    if (map.containsKey(MeldelixLocalNotification.Keys.CONTENT)) {
            notificationBuilder.setContentText(map.get(MeldelixLocalNotification.Keys.CONTENT).toString());
        }
	    if (map.containsKey(MeldelixLocalNotification.Keys.ICON_ID)) {
            String iconId = map.get(MeldelixLocalNotification.Keys.ICON_ID).toString();
            // The icon id arrives as a string, for example "0" when the drawable name was not
            // found, and is parsed back into a resource id.
            notificationBuilder.setSmallIcon(Integer.parseInt(iconId));
        }

        if (map.containsKey(MeldelixLocalNotification.Keys.SOUND)) {
            
            String sound = map.get(MeldelixLocalNotification.Keys.SOUND).toString();
            String path = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + sound;
            Uri uri = Uri.parse(path);
            notificationBuilder.setSound(uri);
        } else {
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        }
	    
	    return notificationBuilder.build();
	}

	/**
	 * Uses the same channel id and settings as NotificationService, so both delivery paths post to
	 * one channel.
	 */
	private String createNotificationChannel() {
		String channelId = "miscellaneous";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId =  "com.meldelix.pottermatch.LocalN2";
			NotificationChannel mChannel = new NotificationChannel(
					channelId, "Potter Local Notification", NotificationManager.IMPORTANCE_DEFAULT);
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.RED);
			mChannel.setShowBadge(true);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			NotificationManager notificationManager = (NotificationManager) currentContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(mChannel);
		}
		return channelId;
	}
}
