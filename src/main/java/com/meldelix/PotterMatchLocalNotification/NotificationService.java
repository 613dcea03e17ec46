/*
 * Started service used before Android 12 to post the notification described by the alarm Intent's
 * extras. On Android 8 and later, onCreate puts the service in the foreground with an empty
 * notification. onStartCommand then either hands the data to ImageNotification, when a rich image
 * key is present, or builds and posts a plain notification. After that it removes the id from the
 * pending set in shared preferences. Tapping the plain notification opens an activity with action
 * "<package>.NOTIFICATION" in this app, carrying userInfo.
 */
package com.meldelix.PotterMatchLocalNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.meldelix.PotterMatchRichNotification.ImageNotification;

import java.util.HashSet;
import java.util.Set;

public class NotificationService extends Service {

	private final static String TAG = "NotificationService";
	// Id of the foreground notification. The system cancels it when the service stops, so it is
	// kept apart from the local notification ids (auto ids count up from 1).
	private final static int FOREGROUND_ID = Integer.MAX_VALUE;
	@Override
	public void onCreate() {
		super.onCreate();
		// Android 14 requires a foreground service type, so the short-service type is passed
		// there; Android 8 to 13 use the untyped call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			String channelId = this.createNotificationChannel();
			Notification notification = new NotificationCompat.Builder(this, channelId).build();
			startForeground(FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
			stopSelf();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = this.createNotificationChannel();
			Notification notification = new NotificationCompat.Builder(this, channelId).build();
			startForeground(FOREGROUND_ID, notification);
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents carrying the boot-completed action post nothing.
		if (intent != null && !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			this.notify(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}
    @Override
    public IBinder onBind(Intent intent) {
        // do not support binding
        return null;
    }

    /**
     * The optional strings start empty, so a missing extra reaches ImageNotification as "" rather
     * than null. The id defaults to 0 when absent.
     */
    private void notify(Intent intent) {
		String channelId = "";
		String richImageKey = "";
		String soundName = "";
		String collapsedLayout = "";
		String expandedLayout = "";

		Log.d(TAG, "notify local notification");
		if(intent == null || intent.getExtras() == null) {
			return;
		}
	
		Bundle bundle = intent.getExtras();
		channelId = this.createNotificationChannel();
		Intent intentForNotification = new Intent( this.getPackageName() + ".NOTIFICATION");
		intentForNotification.setPackage(this.getPackageName());
		int id = 0;

		if (bundle.containsKey("userInfo")) {
			intentForNotification.putExtra("userInfo", bundle.getString("userInfo"));
		}

		if(bundle.containsKey("id")) {
			// Read with getInt, matching the int extra written by the scheduler.
			id = bundle.getInt("id");
			Log.i(TAG, " found stacking/replace id = " + id);
		}

		if (bundle.containsKey("richImageKey")) {
			richImageKey =bundle.getString("richImageKey");
		}

		if (bundle.containsKey("soundName")) {
			soundName = bundle.getString("soundName");
		}

		if (bundle.containsKey("collapsedLayout")) {
			collapsedLayout = bundle.getString("collapsedLayout");
		}

		if (bundle.containsKey("expandedLayout")) {
			expandedLayout = bundle.getString("expandedLayout");
		}

		// The image path is taken only for a non-null, non-empty key; everything else falls
		// through to the plain notification.
		if (richImageKey != null && richImageKey.isEmpty() == false) {
			// there is image, process image notification
			Log.i(TAG, "RichImageKey found. Using ImageNotification");
			new ImageNotification(channelId, this, intentForNotification, bundle.getString("alertTitle"), bundle.getString("alertBody"), richImageKey, id, collapsedLayout, expandedLayout, soundName).execute();
		} else {
			// no image, simple notification
			Notification notification = createNotification(channelId, bundle, intentForNotification);

			try {
				NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Log.i(TAG, "no richImageKey found, using notificationManager.notify using with stacking/replace id = " + id);
				notifyMgr.notify(id, notification);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Clears the delivered id from the pending set. The set is copied before changing it, and
		// commit runs only when the id was actually present, so an id already removed (for example
		// by cancel-all) causes no write.
		SharedPreferences sharedPreferences = this.getSharedPreferences(this.getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS);

		if (sharedPreferences != null) {
			Set <String> tmpSet = new HashSet<String>(sharedPreferences.getStringSet(MeldelixLocalNotification.localNotifID, new HashSet<String>()));
			if (tmpSet.remove(String.valueOf(id))) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putStringSet(MeldelixLocalNotification.localNotifID, tmpSet);
				editor.commit();
			}
		}
    }

	/**
	 * On Android 8 and later it registers the channel each time; registering an id that already
	 * exists leaves the existing channel in place. Below Android 8 no channel is created and the
	 * returned name is only passed along.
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
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(mChannel);
		}
		return channelId;
	}

	/**
	 * Creates Notification object for a notification
	 * @param  channelId String of channel id
	 * @param  bundle Data from intent object
	 * @param  intent The intent opened when notification is tapped.
	 * @return     Notification for the Notification Manager to use
	 */
	private Notification createNotification(String channelId, Bundle bundle, Intent intent) {
		NotificationCompat.Builder notificationBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder = new NotificationCompat.Builder(this, channelId);
		} else {
			notificationBuilder = new NotificationCompat.Builder(this);
		}
	  	// Tapping the notification also dismisses it.
	  	notificationBuilder.setAutoCancel(true);

		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flag |= PendingIntent.FLAG_IMMUTABLE;
		}

	    // The request code is the notification id, so each notification keeps its own PendingIntent
	    // and userInfo. FLAG_UPDATE_CURRENT only refreshes a repost under the same id.
	    PendingIntent pendingIntent = PendingIntent.getActivity(this, bundle.getInt(MeldelixLocalNotification.Keys.ID), intent, flag);
	    notificationBuilder.setContentIntent(pendingIntent);

	    if (bundle.containsKey(MeldelixLocalNotification.Keys.TICKER)) {
            notificationBuilder.setTicker(bundle.getString(MeldelixLocalNotification.Keys.TICKER));
        }
	    if (bundle.containsKey(MeldelixLocalNotification.Keys.TITLE)) {
            notificationBuilder.setContentTitle(bundle.getString(MeldelixLocalNotification.Keys.TITLE));
        }
	    if (bundle.containsKey(MeldelixLocalNotification.Keys.CONTENT)) {
            notificationBuilder.setContentText(bundle.getString(MeldelixLocalNotification.Keys.CONTENT));
        }
	    if (bundle.containsKey(MeldelixLocalNotification.Keys.ICON_ID)) {
            notificationBuilder.setSmallIcon(bundle.getInt(MeldelixLocalNotification.Keys.ICON_ID));
        }

        if (bundle.containsKey(MeldelixLocalNotification.Keys.SOUND)) {
            
            String sound = bundle.getString(MeldelixLocalNotification.Keys.SOUND);
            String path = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/raw/" + sound;
            Uri uri = Uri.parse(path);
            notificationBuilder.setSound(uri);
        } else {
            // With no soundName extra, the system default sound is used.
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        }
	    
	    return notificationBuilder.build();
	}
}
