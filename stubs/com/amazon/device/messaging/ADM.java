// Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADM, the app's client of the
// device's ADM service. ADM is supported here; startRegister() makes this install's registration id
// and sends it to the app's ADM receiver, as the service does with its REGISTRATION intent.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isSupported() {
        return true;
    }

    public String getRegistrationId() {
        return prefs().getString("registration_id", null);
    }

    public void startRegister() {
        String id = "amzn1.adm-registration.v3." + UUID.randomUUID();
        prefs().edit().putString("registration_id", id).apply();
        String pkg = context.getPackageName();
        context.sendBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION")
                .addCategory(pkg).setPackage(pkg).putExtra("registration_id", id));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }
}
