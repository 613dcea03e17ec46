// Stand-in for ADM's com.amazon.device.messaging.ADMMessageHandlerBase: the app's service that the
// ADM intents reach; it calls onRegistered for a registration and onMessage for a message.
package com.amazon.device.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ADMMessageHandlerBase extends Service {

    public ADMMessageHandlerBase(String name) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.amazon.device.messaging.intent.REGISTRATION".equals(intent.getAction())) {
            onRegistered(intent.getStringExtra("registration_id"));
        } else if ("com.amazon.device.messaging.intent.RECEIVE".equals(intent.getAction())) {
            onMessage(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onRegistrationError(String error);

    protected abstract void onUnregistered(String registrationId);
}
