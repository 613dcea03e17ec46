/*
 * Drives the ADM push path under Robolectric. Registration is checked through the JSON replies
 * recorded in UnityPlayer.messages, and incoming messages through the notifications the shadow
 * notification manager holds. deliver plays the system's part in two steps: it drains the main
 * looper so broadcast receivers run, then creates and starts each service those receivers asked
 * for. send builds the RECEIVE broadcast and ends by calling deliver, so every assertion after
 * send already sees its effect.
 */
package com.meldelix.ADM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.meldelix.PotterMatchUnityActivity.PotterMatchUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MeldelixADMTest {

    private Application app;
    private Activity activity;
    private ShadowNotificationManager shown;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(PotterMatchUnityActivity.class).setup().get();
        shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // UnityPlayer.messages is static, so without this clear the size checks below would also
        // count messages left by earlier tests.
        UnityPlayer.messages.clear();
    }

    /** The system's part: delivers pending broadcasts, then starts the handler services they asked for. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // getNextStartedService removes each request it returns, so the loop ends once every
        // queued start has been run exactly once.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(MeldelixADMIntentService.class, started).create().startCommand(0, 1);
        }
    }

    /** A message as the ADM service broadcasts it to the app. */
    private void send(String payload, String collapseKey) {
        Intent intent = new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("collapse_key", collapseKey);
        // A null payload leaves the extra out entirely, which is how the second test checks that
        // such a message shows nothing.
        if (payload != null) intent.putExtra("payload", payload);
        app.sendBroadcast(intent);
        deliver();
    }

    @Test
    public void registerSendsTheRegistrationIdOnce() throws Exception {
        MeldelixADMManager._RegisterForADM(activity, "adm1");
        deliver();
        // The reply arrives only after deliver has run the looper and services; element 2 of the
        // recorded message is its JSON body.
        assertEquals(1, UnityPlayer.messages.size());
        JSONObject reply = new JSONObject(UnityPlayer.messages.get(0)[2]);
        assertEquals("adm1", reply.getString("callbackKey"));
        String id = reply.getJSONObject("response").getString("deviceToken");
        assertEquals("ADM", reply.getJSONObject("response").getString("transport"));

        // registered already: the same id comes back at once
        MeldelixADMManager._RegisterForADM(activity, "adm2");
        assertEquals(2, UnityPlayer.messages.size());
        JSONObject again = new JSONObject(UnityPlayer.messages.get(1)[2]);
        assertEquals("adm2", again.getString("callbackKey"));
        assertEquals(id, again.getJSONObject("response").getString("deviceToken"));
    }

    @Test
    public void messagesAreShownAndOneWithoutPayloadIsNot() {
        send("{\"title\":\"Owl post\",\"android\":{\"alert\":\"A letter arrived\"}}", "owl7");
        // The notification id comes from the digits of the collapse key, so "owl7" gives 7, looked
        // up under tag com.meldelix.hpmatch.
        Notification n = shown.getNotification("com.meldelix.hpmatch", 7);
        assertEquals("Owl post", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A letter arrived", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default", n.getChannelId());

        // no title: the pushNotifTitle string
        send("{\"android\":{\"alert\":\"Match tonight\"}}", "8");
        assertEquals("News from Potter Match",
                shown.getNotification("com.meldelix.hpmatch", 8).extras.getString(Notification.EXTRA_TITLE));

        send(null, "9");
        // Only the notifications for "owl7" and "8" exist; the payload-less message added none.
        assertEquals(2, shown.size());

        // a collapse key without digits keeps the default id 1
        send("{\"android\":{\"alert\":\"Quidditch news\"}}", "news");
        assertEquals("Quidditch news",
                shown.getNotification("com.meldelix.hpmatch", 1).extras.getString(Notification.EXTRA_TEXT));
    }
}
