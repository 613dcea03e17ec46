/*
 * Checks that deep links reach Unity both from the launching intent and from later intents. Each
 * VIEW link is expected to be sent as OnDeepLinkingCalled to MeldelixUnityCallbacks and kept for
 * GetDeepLinksURIString. The static message list is cleared before each test, so index 0 is this
 * activity's first message.
 */
package com.meldelix.PotterMatchUnityActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PotterMatchUnityActivityTest {

    @Before
    public void clear() {
        UnityPlayer.messages.clear();
    }

    @Test
    public void deepLinksReachUnityAtLaunchAndLater() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("pottermatch://open/level/7"));
        ActivityController<PotterMatchUnityActivity> controller =
                Robolectric.buildActivity(PotterMatchUnityActivity.class, launch).setup();

        // Each recorded message is the target object, the method name and the payload, here the
        // link itself.
        assertArrayEquals(new String[]{"MeldelixUnityCallbacks", "OnDeepLinkingCalled", "pottermatch://open/level/7"},
                UnityPlayer.messages.get(0));
        assertEquals("pottermatch://open/level/7", PotterMatchUnityActivity.GetDeepLinksURIString());

        // newIntent drives onNewIntent on the running activity, so this link becomes the second
        // message and replaces the stored one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pottermatch://shop")));
        assertEquals("pottermatch://shop", UnityPlayer.messages.get(1)[2]);
        assertEquals("pottermatch://shop", PotterMatchUnityActivity.GetDeepLinksURIString());

        // an intent of another action leaves the link as it was and sends nothing
        controller.newIntent(new Intent("com.meldelix.pottermatch.NOTIFICATION"));
        assertEquals(2, UnityPlayer.messages.size());
        assertEquals("pottermatch://shop", PotterMatchUnityActivity.GetDeepLinksURIString());
    }
}
