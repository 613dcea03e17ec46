/*
 * Started service that turns an Intent built by the queue method into a visible notification. Each
 * start intent's extras become either an ImageNotification or a NotificationCompat notification on
 * a shared channel, posted under the queued id. That id is then dropped from the pending set that
 * cancel-all reads. Above API 26, creation also puts the service in the foreground with a blank
 * notification and asks it to stop. Start intents that are null or carry the boot action produce
 * nothing.
 */
package com.meldelix.LocalNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.meldelix.MeldelixRichNotification.ImageNotification;

import java.util.HashSet;
import java.util.Set;

public class NotificationService extends Service {
	private static final String TAG = "NotificationService";
	// Id of the foreground notification. The system cancels it when the service stops, so it is
	// kept apart from the local notification ids (auto ids count up from 1).
	private static final int FOREGROUND_ID = Integer.MAX_VALUE;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; the service only works through startService or
		// startForegroundService intents.
		return null;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// From API 26 a service started with startForegroundService must call startForeground
		// promptly; an empty notification on the app channel, with FOREGROUND_ID, meets that rule.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = createNotificationChannel();
			Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).build();
			startForeground(FOREGROUND_ID, notification);
			stopSelf();

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a system restart of the service, and a boot-completed intent both
		// skip notify, so neither posts anything.
		if (intent != null && !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			notify(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void notify(Intent intent) {
		Log.d(TAG, "notify local notification");
		
		if (intent != null && intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			String CHANNEL_ID = createNotificationChannel();
            // The content intent targets the action "<package>.NOTIFICATION" restricted to this
            // package, so a tap opens only an activity here that handles that action, carrying
            // userInfo along.
            Intent intentLaunchMain = new Intent(getPackageName()+".NOTIFICATION");
            intentLaunchMain.setPackage(getPackageName());
            if (extras.containsKey("userInfo")) {
            	intentLaunchMain.putExtra("userInfo",extras.getString("userInfo"));
            }
			
			// Without an id extra the notification is posted under 0, and "0" is what gets removed
			// from the pending set below.
			int id = 0;
            if (extras.containsKey("id")) {            	
            	id = extras.getInt("id");
            	Log.i(TAG, " found stacking/replace id = " + id);
            }
			
			String RichImageKey = "";
			if (extras.containsKey("richImageKey")) { 
				RichImageKey = extras.getString("richImageKey");
			}

			// The image path needs a non-empty key and API 16 or later. It hands title, body, key
			// and id to ImageNotification and posts nothing itself; every other case builds a
			// plain notification here.
			if (RichImageKey != null && !RichImageKey.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Log.i(TAG, "RichImageKey found. Using ImageNotification");
				ImageNotification p = new ImageNotification(CHANNEL_ID, this, intentLaunchMain,
						extras.getString("alertTitle"), extras.getString("alertBody"), RichImageKey, id);
				p.execute();
			} else {
				Notification notification = createNotification(CHANNEL_ID, extras, intentLaunchMain);
				try {
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					Log.i(TAG, "no richImageKey found, using notificationManager.notify using with stacking/replace id = " + id);
					notificationManager.notify(id, notification);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Remove id from shared prefs
            SharedPreferences sharedPreferences = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS);
            if (null != sharedPreferences) {
    			Set<String> localnotifications = new HashSet<String>(sharedPreferences.getStringSet(MeldelixLocalNotification.localNotifID, new HashSet<String>()));
    			boolean isRemoved = localnotifications.remove(String.valueOf(id));
    			if (isRemoved) { // If no update, don't need to rewrite the file
					SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putStringSet(MeldelixLocalNotification.localNotifID, localnotifications);
						editor.commit();	
    			}
            }	
		}
	}
	
	private String createNotificationChannel() {
		// Below API 26 channels do not exist and createNotification ignores this value.
		String CHANNEL_ID = "miscellaneous";
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CHANNEL_ID = "com.meldelix.pottermatch.LocalN2";
			CharSequence name = "Potter Local Notification";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// Creating a channel whose id already exists does not reset settings the user changed,
			// so calling this on every notify and in onCreate is harmless.
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.RED);
			mChannel.setShowBadge(true);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.createNotificationChannel(mChannel);
		}
		return CHANNEL_ID;
	 }
	 
	private Notification createNotification(String CHANNEL_ID, Bundle extras, Intent intentLaunchMain) {
		NotificationCompat.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new NotificationCompat.Builder(this, CHANNEL_ID);
		} else {
			builder = new NotificationCompat.Builder(this);
		}
		// Auto-cancel removes the notification from the bar when the user taps it.
		builder.setAutoCancel(true);
		// The request code is the notification id, so each notification keeps its own extras, such
		// as userInfo. FLAG_UPDATE_CURRENT only refreshes a repost under the same id.
		builder.setContentIntent(PendingIntent.getActivity(this, extras.getInt("id"), intentLaunchMain, PendingIntent.FLAG_UPDATE_CURRENT ));
		if (extras.containsKey("ticker")) {
			builder.setTicker(extras.getString("ticker"));
		}
		
		if (extras.containsKey("alertTitle")) {
			builder.setContentTitle(extras.getString("alertTitle"));
		}
		if (extras.containsKey("alertBody")) {
			builder.setContentText(extras.getString("alertBody"));
		}
		if (extras.containsKey("iconId")) {
			// iconId is the drawable resource id the queue method resolved from its icon name,
			// which may be 0 if lookup failed.
			builder.setSmallIcon(extras.getInt("iconId"));
		}
		
		if (extras.containsKey("soundName")) {
			builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + extras.getString("soundName")));
		} else {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}
		return builder.build();
	}	
}
