package com.meldelix.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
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
public class MeldelixFCMManagerTest {

    private Application app;
    private Activity activity;
    private NotificationManager manager;
    private ShadowNotificationManager shown;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(PotterMatchUnityActivity.class).setup().get();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shown = shadowOf(manager);
        UnityPlayer.messages.clear();
    }

    /** The HandleCallbacks reply Unity got for a key. */
    private JSONObject reply(String key) throws Exception {
        for (String[] m : UnityPlayer.messages) {
            JSONObject json = new JSONObject(m[2]);
            if (m[1].equals("HandleCallbacks") && key.equals(json.getString("callbackKey"))) return json;
        }
        throw new AssertionError("no reply for " + key + " in " + UnityPlayer.messages.size() + " messages");
    }

    private static RemoteMessage message(String... keyValues) {
        Bundle fields = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) fields.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(fields);
    }

    @Test
    public void registerSendsThisInstallsTokenToUnity() throws Exception {
        MeldelixFCMManager._RegisterForFCM(activity, "reg1");
        MeldelixFCMManager._RegisterForFCM(activity, "reg2");
        shadowOf(Looper.getMainLooper()).idle();

        String token = reply("reg1").getJSONObject("response").getString("deviceToken");
        assertFalse(token.isEmpty());
        assertEquals(token, reply("reg2").getJSONObject("response").getString("deviceToken"));
    }

    @Test
    public void permissionReplyAndLaterResult() throws Exception {
        MeldelixFCMManager._PostPermissionRequired(activity, "p1", "r1");
        JSONObject enabled = reply("p1").getJSONObject("response");
        assertEquals("35", enabled.getString("sdkVer"));
        assertFalse(enabled.getBoolean("permissionRequired"));
        assertEquals("notifsEnabled", enabled.getString("reason"));

        // notifications off and no permission: a request is made and its answer comes under the result key
        shown.setNotificationsEnabled(false);
        MeldelixFCMManager._PostPermissionRequired(activity, "p2", "r2");
        assertTrue(reply("p2").getJSONObject("response").getBoolean("permissionRequired"));
        JSONObject result = reply("r2").getJSONObject("response");
        assertTrue(result.getBoolean("denied"));
        assertFalse(result.getBoolean("granted"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, result.getString("permission"));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MeldelixFCMManager._PostPermissionRequired(activity, "p3", "r3");
        assertEquals("hasPermission", reply("p3").getJSONObject("response").getString("reason"));
    }

    @Test
    public void legacyAndV1MessagesAreShownMalformedOnesAreNot() {
        MeldelixFCMManager service = Robolectric.setupService(MeldelixFCMManager.class);

        service.onMessageReceived(message("payload",
                "{\"title\":\"Owl post\",\"android\":{\"alert\":\"A letter arrived\"}}", "from", "1234"));
        Notification legacy = shown.getNotification("com.meldelix.pottermatch", 1);
        assertEquals("Owl post", legacy.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A letter arrived", legacy.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.meldelix.pottermatch.N1", legacy.getChannelId());
        manager.cancelAll();

        // a flat v1 message without a subject takes the pushNotifTitle string
        service.onMessageReceived(message("mer-alert", "Match tonight"));
        Notification v1 = shown.getNotification("com.meldelix.pottermatch", 1);
        assertEquals("News from Potter Match", v1.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Match tonight", v1.extras.getString(Notification.EXTRA_TEXT));
        manager.cancelAll();

        service.onMessageReceived(message("payload", "not json"));
        service.onMessageReceived(message("payload", "{\"title\":\"no android part\"}"));
        assertEquals(0, shown.size());
    }
}
