/*
 * Triggers device vibration on Android in three forms: a one-shot buzz of given length and
 * strength, a predefined system effect chosen by its constant name, or a waveform of timing and
 * amplitude pairs. It also checks whether vibration is supported. Each vibrating method posts its
 * work to the activity's UI thread and returns at once, so the caller never learns whether the
 * device vibrated; exceptions inside the posted work are only logged. Each call fetches the
 * Vibrator service again from the application context, and no state is kept between calls.
 */
package com.meldelix.Vibration;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.lang.reflect.Field;

public class MeldelixVibration
{
    private static final String TAG = "MeldelixVibration.java : ";

    /**
     * The duration and amplitude go straight to VibrationEffect.createOneShot, which per the
     * platform needs a positive duration and an amplitude of 1 to 255 or DEFAULT_AMPLITUDE; other
     * values throw IllegalArgumentException, which the catch below logs.
     */
    public static void _DoVibration(final Activity activity, final long durationInMilliseconds, final int scaledAmplitude)
    {
        Log.i(TAG, "enter _DoVibration");

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log.i(TAG, "_DoVibration " + durationInMilliseconds+" "+scaledAmplitude);
                    final Context mContext = activity.getApplicationContext();

                    // Below API 26 (O) this method does nothing and logs nothing, unlike the other
                    // two vibrating methods.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        // 1 : Create a VibrationEffect instance
                        VibrationEffect vibrationEffect = VibrationEffect.createOneShot(durationInMilliseconds, scaledAmplitude);

                        // 2 : Get instance of Vibrator from current Context
                        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

                        // 3 : Vibrate
                        vibrator.vibrate(vibrationEffect);
                    }
                }
                catch (Exception exp)
                {
                    exp.printStackTrace();
                    Log.e(TAG, "Exception triggered ");
                }
            }
        });
    }

    /**
     * effectConstantName must be the exact name of a public static int field on VibrationEffect.
     * It is resolved only inside the posted runnable, so a bad name shows up in the log and not to
     * the caller.
     */
    public static void _DoPredefinedVibrationEffect(final Activity activity, final String effectConstantName)
    {
        Log.i(TAG, "enter _DoPredefinedVibrationEffect: " + effectConstantName);

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log.i(TAG, "_DoPredefinedVibrationEffect run ");

                    // Predefined effects need API 29 (Q); older devices return here after logging.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    {
                        Log.i(TAG, "_DoPredefinedVibrationEffect early exit due to OS version: " + Build.VERSION.SDK_INT);
                        return;
                    }

                    Context mContext = activity.getApplicationContext();
                    Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

                    // look up the VibrationEffect constant by its name at runtime
                    // The name must match a public field exactly; an unknown name ends in the
                    // reflection catch below. getInt(null) works because the field is static.
                    Field field = VibrationEffect.class.getField(effectConstantName);
                    int effectConstant = field.getInt(null);

                    Log.i(TAG, "_DoPredefinedVibrationEffect effect constant: " + effectConstant);

                    VibrationEffect effect = VibrationEffect.createPredefined(effectConstant);
                    vibrator.vibrate(effect);
                }
                catch(NoSuchFieldException | IllegalAccessException reflectionException)
                {
                    Log.e(TAG, "Reflection error for effect: " + effectConstantName, reflectionException);
                }
                catch(Exception exception)
                {
                    Log.e(TAG, "Unexpected exception in _DoPredefinedVibrationEffect", exception);
                }
            }
        });
    }

    /**
     * The log loop reads the amplitude array with each timing index, so a shorter amplitude array
     * throws ArrayIndexOutOfBoundsException on the caller's thread before anything is posted.
     */
    public static void _DoVibrationWave(final Activity activity, final long[] timingPatternMilliseconds, final int[] amplitudeForTimingFromPreviousIndex)
    {
        String logParamsString = "timings,amplitude pairs ";
        for (int i = 0; i < timingPatternMilliseconds.length; ++i)
        {
            logParamsString += timingPatternMilliseconds[i] + ", " + amplitudeForTimingFromPreviousIndex[i];
        }
        Log.d(TAG, "enter _DoVibrationWave: " + logParamsString);

        activity.runOnUiThread(new Runnable()
        {
           @Override
           public void run()
           {
               try
               {
                   Log.i(TAG, "_DoVibrationWave run");

                   if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                   {
                       Log.i(TAG, "_DoVibrationWave early exit due to os version: " + Build.VERSION.SDK_INT);
                       return;
                   }

                   Context mContext = activity.getApplicationContext();
                   Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                   // A repeat index of -1 plays the waveform once with no loop. Per the platform
                   // the arrays must have equal length and amplitudes must be 0 to 255 or
                   // DEFAULT_AMPLITUDE; otherwise the call throws and the catch below logs it.
                   VibrationEffect waveForm = VibrationEffect.createWaveform(timingPatternMilliseconds, amplitudeForTimingFromPreviousIndex, -1);
                   vibrator.vibrate(waveForm);
               }
               catch(Exception exception)
               {
                   exception.printStackTrace();
                   Log.e(TAG, "Exception triggered ");
               }
           }
       });
    }

    /**
     * This method runs on the caller's thread, not the UI thread. It returns false for API 29 and
     * below whatever the hardware; on API 30 it returns what hasVibrator reports.
     */
    public static boolean _IsVibrationSupported(final Activity activity)
    {
        //early out
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
        {
            return false;
        }

        //return value if supported
        Context mContext = activity.getApplicationContext();
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator.hasVibrator();
    }
}
