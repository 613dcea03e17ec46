package com.meldelix.PotterMatchUnityActivity;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, playing Unity's part: launches the main activity with the deep
 * link given as -Ddeeplink=... and prints what reached Unity. Run it with
 * mvn -q test -Dtest=AppStart -Ddeeplink=pottermatch://open/level/7
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        String link = System.getProperty("deeplink", "pottermatch://open");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Robolectric.buildActivity(PotterMatchUnityActivity.class, intent).setup();
        for (String[] m : UnityPlayer.messages) {
            System.out.println("Unity received " + m[0] + "." + m[1] + "(" + m[2] + ")");
        }
        System.out.println("GetDeepLinksURIString() = " + PotterMatchUnityActivity.GetDeepLinksURIString());
    }
}
