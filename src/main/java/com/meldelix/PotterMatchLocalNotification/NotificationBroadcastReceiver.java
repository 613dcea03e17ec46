/*
 * Receives the alarm broadcast and hands its extras to the code that posts the notification. On
 * Android 12 and later this is a one-time WorkManager job running NotificationWorker; on Android 8
 * to 11, NotificationService started as a foreground service; and before that, the same service
 * started normally. A null context or intent is logged and ignored, and any exception is logged
 * without being rethrown.
 */
package com.meldelix.PotterMatchLocalNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.Map;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private final static String TAG = "NotifBroadcastReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {

        if(context == null || intent == null) {
            Log.e(TAG, "local notificatoin error : context/intent is null");
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                intent.setClass(context, NotificationWorker.class);

                Bundle bundle = intent.getExtras();
                // WorkManager input Data carries only simple values, so every extra is handed over
                // in its string form.
                Data workerData = putBundleIntoData(bundle);

                Log.d(TAG, "using workmanager for local notif, build sdk = " + Build.VERSION.SDK_INT);
                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInputData(workerData)
                .addTag("NOTIFICATION_WORKER_TAG")
                .build();

                WorkManager.getInstance(context).enqueue(workRequest);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setClass(context, NotificationService.class);
                Log.v(TAG, "onReceive (Context = " + context + ", intent = " + intent + ")");
                // A service started this way must call startForeground promptly, which
                // NotificationService does in onCreate.
                context.startForegroundService(intent);
            } else {
                intent.setClass(context, NotificationService.class);
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "onReceive Exception Thrown", e);
        }
    }

    /**
     * Converts each extra to its toString value; for example, the int extra id 3 becomes "3",
     * which the worker parses back into an int.
     */
    private Data putBundleIntoData(Bundle bundle) {
        Map<String, Object> keyValueMap = new HashMap<>();
        for (String key : bundle.keySet()) {
            keyValueMap.put(key, bundle.get(key).toString());
        }

        Data.Builder builder = new Data.Builder();
        return builder.putAll(keyValueMap).build();
    }
}
