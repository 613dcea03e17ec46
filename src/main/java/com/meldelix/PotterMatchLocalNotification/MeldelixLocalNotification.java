/*
 * Schedules, cancels and clears local notifications that are requested as JSON strings, using
 * AlarmManager to deliver a broadcast to NotificationBroadcastReceiver at the fire time. The queue
 * method copies known JSON fields into the broadcast Intent's extras and picks a notification id.
 * It records that id in a string set kept in shared preferences named after the package, and
 * registers a PendingIntent whose request code is that id. The cancel methods rebuild a
 * PendingIntent with the same receiver class and request code so AlarmManager can match and drop
 * the earlier alarm. Each public entry point runs its work on the activity's UI thread.
 */
package com.meldelix.PotterMatchLocalNotification;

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

public class MeldelixLocalNotification
{
    private final static String TAG = "MeldelixLocalNotif.java : ";
    /**
     * Key of the string set, in the package-named shared preferences, that holds the ids of
     * scheduled alarms not yet delivered; NotificationService and NotificationWorker remove an id
     * once they have shown it.
     */
    public static final String localNotifID = "localNotifID";
    /**
     * Counter for notifications that have no id. It restarts at 1 in each new process, and ids
     * still stored as pending are skipped, so no pending alarm is replaced.
     */
    private static int notificationID = 1;
    /**
     * Key names shared by the scheduler and the delivering service and worker. Each string is used
     * both as a JSON key and as an Intent extra key, except ICON_NAME, which is only read from the
     * JSON, and ICON_ID, which is only written to the Intent.
     */
    public static final class Keys
    {
        public final static String FIREDATEUNIXTS = "firedateunixts";
        public final static String TITLE = "alertTitle";
        public final static String ICON_NAME = "alertLaunchImage";
        public final static String ICON_ID = "iconId";
        public final static String CONTENT = "alertBody";
        public final static String TICKER = "ticker";
    	public final static String USER_INFO = "userInfo";
        public final static String ID = "id";
        public final static String SOUND = "soundName";
        public final static String RICHIMAGE = "richImageKey";
        public final static String RICHIMAGE_LAYOUT_COLLAPSED = "collapsedLayout";
        public final static String RICHIMAGE_LAYOUT_EXPANDED = "expandedLayout";
    }

    /**
     * Expects a JSON object string. A parse error, or a non-numeric firedateunixts or id, is
     * caught and logged before the id is recorded or any alarm is set, so nothing is scheduled in
     * that case.
     */
    public static void _QueueLocalNotification(final Activity activity, final String localNotificationString)
    {
        // 10 * 60 * 1000 = 600000 ms. It is the delay used when no fire date is given, and also
        // the length of the delivery window for inexact alarms.
        final long TEN_MINS_WINDOW = 10 * 60 * 1000;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try {
                    Log.d(TAG, "_QueueLocalNotification" + localNotificationString);
                    Context context = activity.getApplicationContext();
                    JSONObject jsonObjectNotification = new JSONObject(localNotificationString);

                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    // Without an AlarmManager, the Intent is still filled and the id is still
                    // recorded in preferences, but the scheduling step further down is skipped.
                    if (null == alarmManager) {
                        Log.e(TAG, "Error !!!!!! can't find Alarm Manager !");
                    }

                    Intent i = new Intent(context, NotificationBroadcastReceiver.class);

                    // title of the notification
                    if (jsonObjectNotification.has(Keys.TITLE) ) {
                        String alertTitle = jsonObjectNotification.getString(Keys.TITLE);
                        i.putExtra(Keys.TITLE, alertTitle);
                    } else {
                        Log.e(TAG, "alertTitle is not set in local notification");
                    }

                    // content of the notification
                    if (jsonObjectNotification.has(Keys.CONTENT) ) {
                        String alertBody = jsonObjectNotification.getString(Keys.CONTENT);
                        i.putExtra(Keys.CONTENT, alertBody);
                    } else {
                        Log.e(TAG, "alertBody is not set in local notification");
                    }

                    // ticker of the notification
                    if (jsonObjectNotification.has(Keys.TICKER) ) {
                        String ticker = jsonObjectNotification.getString(Keys.TICKER);
                        i.putExtra(Keys.TICKER, ticker);
                    } else {
                        Log.d(TAG, "ticker is not set in local notification");
                    }

                    // user info of the notification
                    if (jsonObjectNotification.has(Keys.USER_INFO) ) {
                        String userInfo = jsonObjectNotification.getString(Keys.USER_INFO);
                        i.putExtra(Keys.USER_INFO, userInfo);
                    } else {
                        Log.d(TAG, "userInfo is not set in local notification");
                    }

                    // setting the icon id of the notification
                    if (jsonObjectNotification.has(Keys.ICON_NAME) ) {
                        String alertLaunchImage = jsonObjectNotification.getString(Keys.ICON_NAME);

                        // getIdentifier looks up a drawable by name in the app's own package and
                        // returns 0 when none is found; that 0 is still passed on as ICON_ID.
                        int id = context.getResources().getIdentifier(alertLaunchImage, "drawable", context.getPackageName());
                        if (0 == id) {
                            Log.d(TAG, "alertLaunchImage icon id is 0");
                        }
                        i.putExtra(Keys.ICON_ID, id);
                    } else {
                        Log.e(TAG, "alertLaunchImage is not set in local notification, NotificationManager will ignore this notification");
                    }

                    // setting the fire date
                    long time = System.currentTimeMillis() + TEN_MINS_WINDOW;
                    if (jsonObjectNotification.has(Keys.FIREDATEUNIXTS)) {
                        String firedateunixts = jsonObjectNotification.getString(Keys.FIREDATEUNIXTS);
                        i.putExtra(Keys.FIREDATEUNIXTS, firedateunixts);
                        // firedateunixts is read as seconds since the epoch, and AlarmManager's
                        // RTC clock wants milliseconds, so "1700000000" becomes 1700000000000. The
                        // raw string also travels as an extra.
                        time = Long.parseLong(firedateunixts) * 1000;
                    } else {
                        Log.d(TAG, "firedateunixts is not set in local notification, will set default 10 mins");
                    }

                    // setting sound
                    if (jsonObjectNotification.has(Keys.SOUND)) {
                        String sound = jsonObjectNotification.getString(Keys.SOUND);
                        i.putExtra(Keys.SOUND, sound);
                    } else {
                        Log.d(TAG, "sound is not set in local notification, will set the default sound");
                    }

                    // setting notification ID
                    int notifyId = notificationID;
                    if (jsonObjectNotification.has(Keys.ID)) {
                        String strId = jsonObjectNotification.getString(Keys.ID);
                        // An explicit id is used as given, even if it is already pending; the
                        // FLAG_CANCEL_CURRENT below then replaces the earlier alarm with that id.
                        notifyId = Integer.parseInt(strId);
                    } else {
                        // Auto ids skip any value still in the pending set. For example, with the
                        // counter at 1 and pending {"1","2","5"}, the loop stops at 3, so notifyId
                        // is 3 and the counter moves on to 4.
                        Set<String> pending = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS).getStringSet(localNotifID, new HashSet<String>());
                        while (pending.contains(String.valueOf(notificationID))) notificationID++;
                        notifyId = notificationID;
                        notificationID++;
                        Log.d(TAG, "id is not set in local notification, will set auto-increased id : " + notifyId);
                    }
                    // Stored as an int extra: NotificationService reads it with getInt, and the
                    // worker path receives it as a string.
                    i.putExtra(Keys.ID, notifyId);

                    // setting the rich image data
                    if (jsonObjectNotification.has(Keys.RICHIMAGE) ) {
                        String richImage = jsonObjectNotification.getString(Keys.RICHIMAGE);
                        i.putExtra(Keys.RICHIMAGE, richImage);
                    } else {
                        Log.e(TAG, "RICHIMAGE is not set in local notification");
                    }

                    // setting the rich image collapsed layout.
                    if (jsonObjectNotification.has(Keys.RICHIMAGE_LAYOUT_COLLAPSED) ) {
                        String collapsed = jsonObjectNotification.getString(Keys.RICHIMAGE_LAYOUT_COLLAPSED);
                        i.putExtra(Keys.RICHIMAGE_LAYOUT_COLLAPSED, collapsed);
                    }

                    // setting the rich image expanded layout.
                    if (jsonObjectNotification.has(Keys.RICHIMAGE_LAYOUT_EXPANDED) ) {
                        String expanded = jsonObjectNotification.getString(Keys.RICHIMAGE_LAYOUT_EXPANDED);
                        i.putExtra(Keys.RICHIMAGE_LAYOUT_EXPANDED, expanded);
                    }
                    
                    // The id is recorded before the alarm is set, so cancel-all can find it. The
                    // stored set is copied into a new HashSet because the set returned by
                    // getStringSet must not be modified in place. commit writes synchronously.
                    SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS);
                    if(sharedPreferences != null) {
                        Set <String> tmpSet = new HashSet<String>(sharedPreferences.getStringSet(localNotifID, new HashSet<String>()));
                        tmpSet.add(String.valueOf(notifyId));
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putStringSet(localNotifID, tmpSet);
                        editor.commit();
                    } else {
                        Log.e(TAG, "Error!!!! sharedPreferences NULL");
                    }

                    // The request code is the notification id. Intent matching ignores extras, so
                    // a PendingIntent is identified by the receiver class plus this id;
                    // FLAG_CANCEL_CURRENT drops any older one with the same pair, and its alarm
                    // with it.
                    PendingIntent pendingI = getBroadcastPendingIntent(context, notifyId, i, PendingIntent.FLAG_CANCEL_CURRENT);

                    if (alarmManager != null) {
                        // Before Android 12 exact alarms need no permission check. From Android 12
                        // on, canScheduleExactAlarms decides; when it returns false, setWindow
                        // lets the system deliver at any point between time and time plus ten
                        // minutes.
                        final boolean atLeastS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
                        if (!atLeastS || alarmManager.canScheduleExactAlarms()) {
                            Log.d(TAG, "schedule the EXACT time for local notification!");
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingI);

                        } else {
                            Log.d(TAG, "Schedule the WINDOW time for local notification!");
                            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, time, TEN_MINS_WINDOW, pendingI);
                        }
                    }
                    Log.d(TAG, "Setting AlarmManager wake up at " + time);
                } catch(JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "JSONException triggered ");
                } catch(Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Exception triggerd " );
                }
            }
        });
    }

    /**
     * Removes this app's notifications already shown in the status bar. Scheduled alarms and the
     * stored id set are left as they are; any exception is only logged.
     */
    public static void _ClearNotifications(final Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run() {
                try{
                    Context context = activity.getApplicationContext();
                    NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notifyMgr.cancelAll();
                }
                catch(Exception e)
                {
                    Log.e(TAG,"cancelAll Exception thrown");
                }
            }
        });
    }

    /**
     * Cancels the alarm for every id in the stored set, then stores an empty set in its place.
     */
    public static void _CancelAllLocalNotifications(final Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run() {
                Log.d(TAG,"cancelling all local notifications");

                Context context = activity.getApplicationContext();
                // Only the component is set. Because matching ignores extras, this bare Intent
                // matches the alarm Intents built by the queue method.
                Intent i = new Intent(context, NotificationBroadcastReceiver.class);

                SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS);
                if (sharedPreferences != null) {
                    Log.d(TAG, "shared preferences is not null");
                    Set <String> tmpSet = new HashSet<String>(sharedPreferences.getStringSet(localNotifID, new HashSet<String>()));
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

                    // Only entries made entirely of digits are turned into request codes; any
                    // other entry is skipped here, but is still dropped by the clear below.
                    Pattern pattern = Pattern.compile("[0-9]+");
                    Log.d(TAG, "cancelling each schedulled notification");
                    for (String id: tmpSet) {
                        Log.d(TAG, "trying to cancel: " + id);
                        if (pattern.matcher(id).matches()) {
                            Log.d(TAG, "match for " + id + " cancel");
                            PendingIntent pendingIntent = getBroadcastPendingIntent(context, Integer.parseInt(id), i, PendingIntent.FLAG_CANCEL_CURRENT);
                            Log.d(TAG, "cancelling pending intent: " + pendingIntent);
                            // AlarmManager.cancel removes any alarm whose PendingIntent matches
                            // this receiver class and request code.
                            alarmManager.cancel(pendingIntent);
                        }
                    }
                    
                    // erase the shared pref
                    tmpSet.clear();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putStringSet(localNotifID, tmpSet);
                    editor.commit();
                }
            }
        });
    }

    /**
     * strId is a comma-separated list of decimal ids; for example, "3,7" cancels alarms 3 and 7.
     * Tokens are not trimmed, and the first token that fails to parse ends the loop inside the
     * try, so "3,x,7" cancels only 3. The stored id set is not updated here.
     */
    public static void _CancelLocalNotifications(final Activity activity, final String strId)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run() {

                Context context = activity.getApplicationContext();

                try {
                    Intent i = new Intent(context, NotificationBroadcastReceiver.class);

                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    String[] tokens = strId.split(",");

                    for (String token : tokens) {
                        int id = Integer.parseInt(token);
                        alarmManager.cancel(getBroadcastPendingIntent(context, id, i, PendingIntent.FLAG_CANCEL_CURRENT));
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void _ScheduleNotifications(final Activity activity)
    {
    }

    public static void _DonotDisturb(final Activity activity, final String dimensTo, final String dimensHours)
    {
    }

    /**
     * From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
     * there; on earlier versions the flags pass through unchanged. Scheduling and cancelling both
     * build their PendingIntent through this helper.
     */
    public static PendingIntent getBroadcastPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags);
        }        
    }   
}
