// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: a received message, made from
// the fields it arrived with.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle fields;

    public RemoteMessage(Bundle fields) {
        this.fields = fields;
    }

    /** The sender's data entries: the string fields, less the ones the messaging service reserves. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : fields.keySet()) {
            Object value = fields.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
