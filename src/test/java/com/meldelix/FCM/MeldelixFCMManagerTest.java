/*
 * Exercises the FCM bridge as Unity calls it: registration, the notification-permission handshake
 * and incoming data messages. reply searches UnityPlayer.messages for the HandleCallbacks entry
 * with a given callbackKey, so assertions do not depend on message order. answer completes a
 * pending runtime permission request through the activity's result path. deliver resolves the
 * messaging service from the manifest and starts it directly with the message extras.
 */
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
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.meldelix.PotterMatchUnityActivity.PotterMatchUnityActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MeldelixFCMManagerTest {

    /**
     * Extras the platform's permission request intent uses for the requested names and their grant
     * results; answer reads the first and fills in both on the result intent.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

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
            // Only HandleCallbacks messages count, so other calls to Unity are skipped; if a key
            // repeats, the first match wins.
            if (m[1].equals("HandleCallbacks") && key.equals(json.getString("callbackKey"))) return json;
        }
        throw new AssertionError("no reply for " + key + " in " + UnityPlayer.messages.size() + " messages");
    }

    /** Answers the permission request the activity made, as the system's request screen does. */
    private void answer(int result) {
        // Takes the next pending startActivityForResult; if the activity made no request this is
        // null and the next line fails.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = asked.intent.getStringArrayExtra(PERMISSION_NAMES);
        // Checks that exactly one permission, POST_NOTIFICATIONS, was asked for.
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(names));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, new int[]{result}));
    }

    /** Starts the service the manifest registers for MESSAGING_EVENT with a message intent. */
    private void deliver(String... keyValues) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Arguments come as key, value pairs, so callers must pass an even count.
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        // Resolving through the package manager picks whatever service the manifest registers for
        // this action, so the test follows the manifest rather than a fixed class.
        String service = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent).create().startCommand(0, 1);
    }

    @Test
    public void registerSendsThisInstallsTokenToUnity() throws Exception {
        MeldelixFCMManager._RegisterForFCM(activity, "reg1");
        MeldelixFCMManager._RegisterForFCM(activity, "reg2");
        // Both registrations are made before this idle(), which runs the queued main-thread work
        // so both replies are recorded before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        String token = reply("reg1").getJSONObject("response").getString("deviceToken");
        assertFalse(token.isEmpty());
        assertEquals(token, reply("reg2").getJSONObject("response").getString("deviceToken"));
    }

    @Test
    public void permissionReplyAndLaterResult() throws Exception {
        MeldelixFCMManager._PostPermissionRequired(activity, "p1", "r1");
        JSONObject enabled = reply("p1").getJSONObject("response");
        // Notifications are enabled by default, so no permission is needed and the reply reports
        // the SDK level the test runs under, 35.
        assertEquals("35", enabled.getString("sdkVer"));
        assertFalse(enabled.getBoolean("permissionRequired"));
        assertEquals("notifsEnabled", enabled.getString("reason"));

        // notifications off and no permission: the activity asks the system, and its answer comes
        // under the result key, once denied (for good) and once granted
        shown.setNotificationsEnabled(false);
        MeldelixFCMManager._PostPermissionRequired(activity, "p2", "r2");
        assertTrue(reply("p2").getJSONObject("response").getBoolean("permissionRequired"));
        // The result key r2 gets nothing until answer() returns the system's result.
        assertEquals("only the replies to p1 and p2 before the system answers", 2, UnityPlayer.messages.size());
        answer(PackageManager.PERMISSION_DENIED);
        JSONObject result = reply("r2").getJSONObject("response");
        // A denial returned this way is expected to set both denied and dontAskAgain.
        assertTrue(result.getBoolean("denied") && result.getBoolean("dontAskAgain"));
        assertFalse(result.getBoolean("granted"));

        MeldelixFCMManager._PostPermissionRequired(activity, "p3", "r3");
        // The grant is recorded on the app before the result is delivered, so any permission check
        // made while handling the result sees it as granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answer(PackageManager.PERMISSION_GRANTED);
        result = reply("r3").getJSONObject("response");
        assertTrue(result.getBoolean("granted"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, result.getString("permission"));

        MeldelixFCMManager._PostPermissionRequired(activity, "p4", "r4");
        assertEquals("hasPermission", reply("p4").getJSONObject("response").getString("reason"));
    }

    @Test
    public void legacyAndV1MessagesAreShownMalformedOnesAreNot() throws Exception {
        deliver("payload",
                "{\"title\":\"Owl post\",\"android\":{\"alert\":\"A letter arrived\"}}", "from", "1234");
        // A legacy message carries a JSON payload extra; it is posted under tag
        // com.meldelix.pottermatch with id 1, on a channel whose id ends in N1.
        Notification legacy = shown.getNotification("com.meldelix.pottermatch", 1);
        assertEquals("Owl post", legacy.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A letter arrived", legacy.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.meldelix.pottermatch.N1", legacy.getChannelId());
        // Emptying the shadow between cases means the next lookup of id 1 cannot find the previous
        // notification.
        manager.cancelAll();

        // a flat v1 message without a subject takes the pushNotifTitle string
        deliver("mer-alert", "Match tonight");
        Notification v1 = shown.getNotification("com.meldelix.pottermatch", 1);
        assertEquals("News from Potter Match", v1.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Match tonight", v1.extras.getString(Notification.EXTRA_TEXT));
        manager.cancelAll();

        deliver("payload", "not json");
        deliver("payload", "{\"title\":\"no android part\"}");
        // Neither a non-JSON payload nor one lacking the android object posts a notification.
        assertEquals(0, shown.size());
    }
}
