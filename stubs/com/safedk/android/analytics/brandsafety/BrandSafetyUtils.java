// Stand-in for the runtime library's BrandSafetyUtils (part of the runtime dex the wrapper adds to a
// wrapped apk): the calls the wrapper's hooks insert, and the field BrandSafetyRewriter fills. The
// calls do nothing here.
package com.safedk.android.analytics.brandsafety;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class BrandSafetyUtils {
    public static String adNetworks = "";

    public static void onIntent(String sdkPackage, Intent intent) {
    }

    public static void onUri(String sdkPackage, Uri uri) {
    }

    public static void onActivityCreate(String sdkPackage, Activity activity) {
    }

    public static void onActivityNewIntent(String sdkPackage, Activity activity, Intent intent) {
    }
}
