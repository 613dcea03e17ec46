/*
 * Calls the vibration bridge the way Unity does and checks the shadow vibrator's record of each
 * request: a one-shot vibration, a named predefined effect, a timed waveform and the hasVibrator
 * query. An unknown effect name must leave the vibrator idle. Played subclasses ShadowVibrator
 * only to read its protected list of effect segments.
 */
package com.meldelix.Vibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.vibrator.PrebakedSegment;

import com.meldelix.PotterMatchUnityActivity.PotterMatchUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class MeldelixVibrationTest {

    @Test
    public void unityDrivesTheVibrator() {
        Activity activity = Robolectric.buildActivity(PotterMatchUnityActivity.class).setup().get();
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));

        // Only the first number is checked, as the duration the shadow recorded, 120 ms.
        MeldelixVibration._DoVibration(activity, 120, 200);
        assertTrue(vibrator.isVibrating());
        assertEquals(120, vibrator.getMilliseconds());

        MeldelixVibration._DoPredefinedVibrationEffect(activity, "EFFECT_HEAVY_CLICK");
        // The effect is looked up by its constant name, and the shadow keeps it as a prebaked
        // segment whose effect id is compared.
        assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, ((PrebakedSegment) Played.segments().get(0)).getEffectId());

        MeldelixVibration._DoVibrationWave(activity, new long[]{0, 50, 30, 80}, new int[]{0, 255, 0, 128});
        // Timings pair with the amplitudes by index; a repeat of -1 means the pattern plays once.
        assertArrayEquals(new long[]{0, 50, 30, 80}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());

        vibrator.setHasVibrator(true);
        assertTrue(MeldelixVibration._IsVibrationSupported(activity));
        vibrator.setHasVibrator(false);
        assertFalse(MeldelixVibration._IsVibrationSupported(activity));
    }

    @Test
    public void anUnknownEffectNameVibratesNothing() {
        Activity activity = Robolectric.buildActivity(PotterMatchUnityActivity.class).setup().get();
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));

        MeldelixVibration._DoPredefinedVibrationEffect(activity, "EFFECT_NONE_SUCH");
        // The bridge is expected to ignore a name that matches no effect rather than play a
        // fallback.
        assertFalse(vibrator.isVibrating());
    }

    /** The shadow keeps an API 35 predefined effect as its segments, not as an effect id. */
    private static class Played extends ShadowVibrator {
        static java.util.List<Object> segments() {
            return vibrationEffectSegments;
        }
    }
}
