/*
 * Checks local notifications end to end. Unity's JSON is queued as an AlarmManager alarm whose
 * PendingIntent request code is the notification id, and pending ids are kept as a string set in
 * the app's shared preferences. Firing an alarm then leads to a posted notification: on the
 * default SDK level through WorkManager, which the test starts from the manifest's startup
 * provider, and with SDK_INT set to 30 through NotificationService, which the test creates and
 * runs itself. Rich notifications download their images over HTTP from a local server, and
 * waitForNotifications polls because background threads finish in their own time.
 */
package com.meldelix.PotterMatchLocalNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.startup.InitializationProvider;

import com.meldelix.PotterMatchUnityActivity.PotterMatchUnityActivity;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private Application app;
    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(PotterMatchUnityActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Exact alarms are allowed by default so alarms get precise trigger times; one test turns
        // this off to see the windowed alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private Set<String> storedIds() {
        // Pending ids live in preferences named after the package, under the key the production
        // class exposes; null means the set was never written.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
                .getStringSet(MeldelixLocalNotification.localNotifID, null);
    }

    private ScheduledAlarm alarmFor(int id) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // The alarm's request code is the notification id, which is how each test finds a
            // given notification's alarm.
            if (shadowOf(a.operation).getRequestCode() == id) return a;
        }
        return null;
    }

    /** Lets the main looper and the background threads (WorkManager, AsyncTask) run until ids are shown. */
    private void waitForNotifications(int... ids) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about ten seconds, and returns without failing
        // if time runs out, leaving the following lookups to fail.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean all = true;
            // all stays true only if every requested id has been posted.
            for (int id : ids) all &= shown.getNotification(id) != null;
            if (all) return;
            Thread.sleep(50);
        }
    }

    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank RGB image of the given size, so the test can tell which image reached a
        // view by its width alone.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private Bitmap imageIn(RemoteViews views, String idName) {
        FrameLayout parent = new FrameLayout(app);
        // Resolves the view id by name at run time, then inflates the RemoteViews into a throwaway
        // parent to read the bitmap actually set on the ImageView.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        ImageView image = views.apply(app, parent).findViewById(id);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void queuedNotificationsFireThroughWorkManagerAndAreShown() throws Exception {
        // the system's part: start WorkManager from the manifest's startup provider
        Robolectric.setupContentProvider(InitializationProvider.class, "com.meldelix.pottermatch.androidx-startup");
        // Fixed local port 18089; the rich notification's images are fetched from this server, so
        // the port must be free while the test runs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        final byte[] collapsed = png(64, 32), expanded = png(200, 100);
        server.createContext("/assets/potion/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the collapsed and expanded English images exist; any other path gets 404 with
            // no body (length -1).
            byte[] body = path.endsWith("/potion_collapsed_en.png") ? collapsed
                    : path.endsWith("/potion_expanded_en.png") ? expanded : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) { if (body != null) os.write(body); }
        });
        server.start();
        try {
            // The fire time is an hour ahead in Unix seconds; the alarm stores milliseconds, so it
            // is checked as fireAt * 1000.
            long fireAt = System.currentTimeMillis() / 1000 + 3600;
            MeldelixLocalNotification._QueueLocalNotification(activity, "{\"firedateunixts\":\"" + fireAt
                    + "\",\"alertTitle\":\"Potions\",\"alertBody\":\"Your brew is ready\","
                    + "\"alertLaunchImage\":\"notification_icon\",\"id\":\"7\",\"userInfo\":\"shop\"}");
            MeldelixLocalNotification._QueueLocalNotification(activity, "{\"firedateunixts\":\"" + fireAt
                    + "\",\"alertTitle\":\"Sale\",\"alertBody\":\"New potions\",\"id\":\"8\",\"richImageKey\":\"potion\"}");
            MeldelixLocalNotification._QueueLocalNotification(activity, "{\"firedateunixts\":\"" + fireAt
                    + "\",\"alertBody\":\"A letter\",\"alertLaunchImage\":\"notification_icon\",\"id\":\"9\",\"userInfo\":\"inbox\"}");

            ScheduledAlarm plain = alarmFor(7);
            // RTC_WAKEUP is wall-clock time that wakes the device.
            assertEquals(AlarmManager.RTC_WAKEUP, plain.type);
            assertEquals(fireAt * 1000, plain.triggerAtTime);
            assertEquals(Set.of("7", "8", "9"), storedIds());

            // Sending the PendingIntents plays the alarm manager's part; the three are fired back
            // to back so they are shown together.
            plain.operation.send();
            alarmFor(8).operation.send();
            alarmFor(9).operation.send();
            waitForNotifications(7, 8, 9);

            Notification n = shown.getNotification(7);
            assertEquals("Potions", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Your brew is ready", n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("com.meldelix.pottermatch.LocalN2", n.getChannelId());
            // shown together, each plain notification opens with its own userInfo
            assertEquals("shop", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("userInfo"));
            // Each content intent keeps its own userInfo extra although the notifications were
            // posted together, so one's extras must not overwrite another's.
            assertEquals("inbox", shadowOf(shown.getNotification(9).contentIntent).getSavedIntent().getStringExtra("userInfo"));

            // the rich one shows the downloaded images in the collapsed and the 2:1 expanded layout
            Notification rich = shown.getNotification(8);
            assertEquals(64, imageIn(rich.contentView, "notification_image").getWidth());
            // The expanded image is 200 by 100, a 2:1 ratio, and the layout chosen for it is
            // notification_expanded_200, whose image view carries the same suffix.
            assertEquals(app.getResources().getIdentifier("notification_expanded_200", "layout", app.getPackageName()),
                    rich.bigContentView.getLayoutId());
            assertEquals(200, imageIn(rich.bigContentView, "notification_expanded_image_200").getWidth());
            // Every id is removed from storage once its notification is shown; the set itself
            // stays, only empty.
            assertTrue(storedIds().isEmpty());

            MeldelixLocalNotification._ClearNotifications(activity);
            assertEquals(0, shown.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelSomeThenAll() {
        for (String id : new String[]{"3", "5", "7"}) {
            // A far-future fire date keeps these alarms pending for the whole test.
            MeldelixLocalNotification._QueueLocalNotification(activity,
                    "{\"firedateunixts\":\"4000000000\",\"alertBody\":\"b\",\"id\":\"" + id + "\"}");
        }
        assertEquals(3, alarms.getScheduledAlarms().size());

        // Ids are passed as one comma-separated string; only 3 and 7 are cancelled, so the alarm
        // for 5 remains.
        MeldelixLocalNotification._CancelLocalNotifications(activity, "3,7");
        List<ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(5, shadowOf(left.get(0).operation).getRequestCode());

        MeldelixLocalNotification._CancelAllLocalNotifications(activity);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The stored set is left empty rather than removed, since a null set would fail here.
        assertTrue(storedIds().isEmpty());
    }

    @Test
    public void autoIdsAfterARestartSkipThoseStillPending() {
        // each new process starts the counter at 1
        ReflectionHelpers.setStaticField(MeldelixLocalNotification.class, "notificationID", 1);
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"firedateunixts\":\"4000000000\",\"alertBody\":\"a\"}");
        // Reset again, as after a restart while id 1 is still stored; the second notification must
        // skip to 2 rather than reuse 1.
        ReflectionHelpers.setStaticField(MeldelixLocalNotification.class, "notificationID", 1);
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"firedateunixts\":\"4000000000\",\"alertBody\":\"b\"}");
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(Set.of("1", "2"), storedIds());
    }

    @Test
    public void onApi31WithoutExactAlarmPermissionTheAlarmGetsTheWindow() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field every later test would see, so it is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 31);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        try {
            MeldelixLocalNotification._QueueLocalNotification(activity,
                    "{\"firedateunixts\":\"4000000000\",\"alertBody\":\"b\",\"id\":\"4\"}");
            // Without the exact-alarm permission the alarm gets a window of 600000 ms, ten
            // minutes.
            assertEquals(600000, alarmFor(4).getWindowLengthMs());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void beforeApi31TheServicePostsAndMissingFieldsGetDefaults() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            // no fire date, no title, no id: due in ten minutes, auto id (1 in a fresh process)
            ReflectionHelpers.setStaticField(MeldelixLocalNotification.class, "notificationID", 1);
            // Bounds for the default fire time: 600000 ms, ten minutes, after the call, measured
            // from just before and just after it.
            long before = System.currentTimeMillis();
            MeldelixLocalNotification._QueueLocalNotification(activity,
                    "{\"alertBody\":\"Come back\",\"alertLaunchImage\":\"notification_icon\",\"userInfo\":\"home\"}");
            ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertTrue(alarm.triggerAtTime >= before + 600000 && alarm.triggerAtTime <= System.currentTimeMillis() + 600000);
            int id = shadowOf(alarm.operation).getRequestCode();

            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            // Here the alarm's broadcast asks for NotificationService; Robolectric only records
            // that request, so the test creates and starts the service itself.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
            // the service stops itself, and the system then takes down its foreground notification
            Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1).destroy();

            Notification n = shown.getNotification(id);
            // Without alertTitle no title is set at all.
            assertNull(n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
            // The shown id is removed from the stored set.
            assertFalse(storedIds().contains(String.valueOf(id)));

            // a second one shown at the same time leaves the first one's userInfo alone
            MeldelixLocalNotification._QueueLocalNotification(activity,
                    "{\"alertBody\":\"Sale\",\"alertLaunchImage\":\"notification_icon\",\"id\":\"2\",\"userInfo\":\"shop\"}");
            alarmFor(2).operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).destroy();
            // The first notification's intent still carries "home" after the second was posted
            // with "shop".
            assertEquals("home", shadowOf(shown.getNotification(id).contentIntent).getSavedIntent().getStringExtra("userInfo"));
            assertEquals("shop", shadowOf(shown.getNotification(2).contentIntent).getSavedIntent().getStringExtra("userInfo"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
