/*
 * Turns a JSON description of a local notification into an alarm that later fires a broadcast to
 * NotificationBroadcastReceiver, and cancels such alarms again. The queue method copies the JSON
 * fields into an explicit Intent as extras, and picks an id, either the given one or a counter
 * skipping pending ids. It then schedules a PendingIntent whose request code is that id. Each
 * queued id is also added to a string set in shared preferences under localNotifID, which
 * cancel-all walks and NotificationService trims once it shows the notification. All public work
 * runs inside Runnables posted to the activity's UI thread, so callers return before it happens.
 */
package com.meldelix.LocalNotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Local Notification Library
 */
public class MeldelixLocalNotification {

	private static final String TAG = "MeldelixLocalNotification.java : ";

	// Clears any shown notifications in the notification bar.
	public static void _ClearNotifications(final Activity appActivity) {

		// cancelAll removes every notification this app currently shows, whether or not its id is
		// in the shared-preferences set, and leaves queued alarms untouched.
		appActivity.runOnUiThread(new Runnable() {
			public void run() {
				Context context = appActivity.getApplicationContext();
				NotificationManager notificationMgr = (NotificationManager) context
						.getSystemService(Activity.NOTIFICATION_SERVICE);
				notificationMgr.cancelAll();
			}
		});
	}

	// Queues up a notification in Alarm Manager to be
	// triggered to the Notification Manager at some future time or immediately
	public static void _QueueLocalNotification(final Activity appActivity,
			final String localNotification) {

		// Parsing and scheduling happen inside the Runnable, so a malformed payload is only logged
		// by the catch blocks below and never reaches the caller.
		appActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.d(TAG, "_QueueLocalNotification" + localNotification);
					Context context = appActivity.getApplicationContext();

					JSONObject local_notif = new JSONObject(localNotification);
					AlarmManager alarmManager = (AlarmManager) context
							.getSystemService(Activity.ALARM_SERVICE);
					if (alarmManager == null) {
						Log.e(TAG, "Error !!!!!! can't find Alarm Manager !");
					}

					// 1. Set Broadcast Receiver
					Intent local_notification_intent = new Intent(context,
							NotificationBroadcastReceiver.class);

					// 2. Configure notification
					if (local_notif.has(Keys.TITLE)) {
						local_notification_intent.putExtra(Keys.TITLE,
								local_notif.getString(Keys.TITLE));
					} else {
						Log.e(TAG, Keys.TITLE
								+ " is not set in local notification");
					}
					if (local_notif.has(Keys.CONTENT)) {
						local_notification_intent.putExtra(Keys.CONTENT,
								local_notif.getString(Keys.CONTENT));
					} else {
						Log.e(TAG, Keys.CONTENT
								+ " is not set in local notification");
					}
					if (local_notif.has(Keys.TICKER)) {
						local_notification_intent.putExtra(Keys.TICKER,
								local_notif.getString(Keys.TICKER));
					} else {
						Log.d(TAG, Keys.TICKER
								+ " is not set in local notification");
					}
					if (local_notif.has(Keys.USER_INFO)) {
						local_notification_intent.putExtra(Keys.USER_INFO,
								local_notif.getString(Keys.USER_INFO));
					} else {
						Log.d(TAG, Keys.USER_INFO
								+ " is not set in local notification");
					}
					if (local_notif.has(Keys.ICON_NAME)) {
						// getIdentifier returns 0 when no drawable of that name exists, and the 0
						// is still passed on as ICON_ID.
						int iconID = context.getResources().getIdentifier(
								local_notif.getString(Keys.ICON_NAME),
								"drawable", context.getPackageName());
						if (iconID == 0) {
							Log.d(TAG, Keys.ICON_NAME + " icon id is 0");
						}
						local_notification_intent.putExtra(Keys.ICON_ID,
								iconID);
					} else {
						Log.e(TAG,
								Keys.ICON_NAME
										+ " is not set in local notification, NotificationManager will ignore this notification");
					}

					// user fire date, otherwise set default 10 mins
					long t = System.currentTimeMillis() + 1000 * 60 * 10;

					if (local_notif.has(Keys.FIREDATEUNIXTS)) {
						local_notification_intent.putExtra(
								Keys.FIREDATEUNIXTS,
								local_notif.getString(Keys.FIREDATEUNIXTS));
						// The JSON value is whole seconds since the epoch while AlarmManager wants
						// milliseconds; for example "1000" becomes 1000000. A non-numeric value
						// throws NumberFormatException, the generic catch logs it, and nothing is
						// scheduled.
						t = Long.parseLong(local_notif
								.getString(Keys.FIREDATEUNIXTS)) * 1000;
					} else {
						Log.d(TAG, Keys.FIREDATEUNIXTS
								+ " is not set in local notification, will set default 10 mins");
					}

					if (local_notif.has(Keys.SOUND)) {
						local_notification_intent.putExtra(Keys.SOUND,
								local_notif.getString(Keys.SOUND));
					} else {
						Log.d(TAG, "sound is not set in local notification, will set the default sound");
					}
					// notificationID is a per-process counter starting at 1 and is never
					// persisted. Auto ids restart after the process dies, and skip ids still stored
					// as pending, so no pending alarm is replaced.
					int nID = notificationID;

					if (local_notif.has(Keys.ID)) {
						// An explicit id bypasses the counter entirely, and a non-integer string
						// aborts the whole call through the generic catch.
						nID = Integer.parseInt(local_notif.getString(Keys.ID));
					} else {
						// Example: with pending {"1","2"} and the counter at 1, the loop stops at
						// 3, nID becomes 3 and the counter moves on to 4.
						Set<String> pending = appActivity.getSharedPreferences(appActivity.getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS).getStringSet(localNotifID, new HashSet<String>());
						while (pending.contains(String.valueOf(notificationID))) notificationID++;
						nID = notificationID;
						notificationID++;
						Log.d(TAG, Keys.ID
								+ " is not set in local notification, will set auto-increased id : "
								+ nID);
					}

					// Stored as an int because NotificationService reads it back with getInt; the
					// shared-preferences set holds the same value as a string.
					local_notification_intent.putExtra(Keys.ID, nID);

					if (local_notif.has(Keys.RICHIMAGE)) {
						local_notification_intent.putExtra(Keys.RICHIMAGE,
								local_notif.getString(Keys.RICHIMAGE));
					} else {
						Log.e(TAG, "RICHIMAGE is not set in local notification");
					}

					// Remember the id in shared prefs so it can be cancelled later

					SharedPreferences sharedPreferences = appActivity
							.getSharedPreferences(appActivity
									.getApplicationContext().getPackageName(),
									Context.MODE_MULTI_PROCESS);
					if (null != sharedPreferences) {
						// The set returned by getStringSet must not be modified in place, so it is
						// copied before the id is added and written back.
						Set<String> localnotifications = new HashSet<String>(sharedPreferences
								.getStringSet(localNotifID, new HashSet<String>()));
						localnotifications.add(String.valueOf(nID));
						SharedPreferences.Editor editor = sharedPreferences
								.edit();
						editor.putStringSet(localNotifID, localnotifications);
						// commit writes synchronously, so the id is in the set before the alarm
						// can fire and the service tries to remove it.
						editor.commit();
					} else {
						Log.e(TAG, "Error!!!! sharedPreferences NULL");
					}

					// With FLAG_CANCEL_CURRENT, queueing again under an id that is already pending
					// cancels the earlier PendingIntent, so the old alarm is replaced rather than
					// duplicated.
					PendingIntent pendingNotificationIntent = PendingIntent
							.getBroadcast(context, nID,
									local_notification_intent,
									PendingIntent.FLAG_CANCEL_CURRENT);

					// From API 19 set() may be delayed or batched by the system, so setExact is
					// used there to keep the requested time; older versions deliver set() exactly.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						alarmManager.setExact(AlarmManager.RTC_WAKEUP, t,
								pendingNotificationIntent);
						Log.d(TAG, "Setting AlarmManager wake up at " + t);
					} else {
						alarmManager.set(AlarmManager.RTC_WAKEUP, t,
								pendingNotificationIntent);
						Log.d(TAG, "Setting AlarmManager wake up at " + t);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "JSONException triggered ");
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Exception triggerd ");
				}
			}

		});
	}

	// Cancels all queued notifications whose ids are stored in shared prefs
	public static void _CancelAllLocalNotifications(final Activity appActivity) {

		// Requires every pending id to be in the shared-preferences set; an alarm whose id is
		// missing from it is not cancelled here.
		appActivity.runOnUiThread(new Runnable() {
			public void run() {
				Context context = appActivity.getApplicationContext();
				Intent alarmIntent = new Intent(context,
						NotificationBroadcastReceiver.class);
				SharedPreferences sharedPreferences = appActivity
						.getSharedPreferences(appActivity
								.getApplicationContext().getPackageName(),
								Context.MODE_MULTI_PROCESS);
				if (null != sharedPreferences) {
					Set<String> localnotifications = new HashSet<String>(sharedPreferences
							.getStringSet(localNotifID, new HashSet<String>()));
					AlarmManager alarmManager = (AlarmManager) context
							.getSystemService(Activity.ALARM_SERVICE);
					// Only all-digit entries are turned into request codes; anything else, such as
					// "abc", is skipped but still dropped when the set is cleared below.
					Pattern p = Pattern.compile("[0-9]+");
					for (String id : localnotifications) {
						if (p.matcher(id).matches()) {
							// Just check it's a integer.
							PendingIntent pendingIntent = PendingIntent
									.getBroadcast(context,
											Integer.parseInt(id), alarmIntent,
											PendingIntent.FLAG_CANCEL_CURRENT);
							alarmManager.cancel(pendingIntent);
						}
					}
					// The set is emptied and written back in one commit after the loop, so ids
					// queued later start from an empty record.
					localnotifications.clear();
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putStringSet(localNotifID, localnotifications);
					editor.commit();
				}
			}
		});
	}

	// Cancels the queued notifications for the given comma-separated ids.
	public static void _CancelLocalNotifications(final Activity appActivity,
			final String ids) {

		appActivity.runOnUiThread(new Runnable() {
			public void run() {
				Context context = appActivity.getApplicationContext();
				try {
					Intent alarmIntent = new Intent(context,
							NotificationBroadcastReceiver.class);
					AlarmManager alarmManager = (AlarmManager) context
							.getSystemService(Activity.ALARM_SERVICE);
					// "3,7" yields two cancels. An entry that parseInt rejects, such as " 7" with
					// a space, throws, and the catch ends the loop, so the ids after it are not
					// cancelled.
					String[] idArray = ids.split(",");
					for (String id : idArray) {
						PendingIntent pendingIntent = PendingIntent
								.getBroadcast(context, Integer.parseInt(id),
										alarmIntent,
										PendingIntent.FLAG_CANCEL_CURRENT);
						alarmManager.cancel(pendingIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void _ScheduleNotifications(final Activity appActivity) {

	}

	public static void _DonotDisturb(final Activity appActivity, String from,
			String Until) {

	}

	private static int notificationID = 1;
	/**
	 * Shared-preferences key of the pending-id set; NotificationService reads the same key to
	 * remove ids after showing them.
	 */
	public static final String localNotifID = "localNotifID";

	/**
	 * These strings name both the JSON fields read by the queue method and the Intent extras it
	 * writes. ICON_ID is only an extra, holding the resolved drawable id. NotificationService
	 * reads the same names as literals, so they must be changed in both places.
	 */
	public static final class Keys {
		public static final String ICON_ID = "iconId";
		public static final String TITLE = "alertTitle";
		public static final String CONTENT = "alertBody";
		public static final String SOUND = "soundName";
		public static final String FIREDATEUNIXTS = "firedateunixts";
		public static final String ICON_NAME = "alertLaunchImage";
		public static final String ID = "id";
		public static final String TICKER = "ticker";
		public static final String RICHIMAGE = "richImageKey";
		public static final String USER_INFO = "userInfo";
	}
}
