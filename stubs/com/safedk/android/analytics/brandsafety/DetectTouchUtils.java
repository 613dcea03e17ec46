// Stand-in for the runtime library's DetectTouchUtils (part of the runtime dex the wrapper adds to a
// wrapped apk): the touch reports that the wrapper weaves into an SDK's activities and views
// (AppClassWeaver's touch hooks, TouchHook, DetectTouchViewOnTouchHook). They do nothing here.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;
import android.view.View;

public class DetectTouchUtils {
    public static void activityOnTouch(String sdkName, MotionEvent event) {
    }

    public static void viewOnTouch(String sdkName, View view, MotionEvent event) {
    }
}
