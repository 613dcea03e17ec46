// Stand-in for the runtime library's brand-safety reporter (see com/safedk/android/SafeDK.java in
// stubs/): the wrapper (BrandSafetyRewriter) writes the app's ad networks into adNetworks, and wrapped
// SDK calls that hand an Intent to the system report it through onIntent, which here does nothing.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;

public class BrandSafetyUtils {
    static String adNetworks;

    public static void onIntent(String sdkPackage, Intent intent) {
    }
}
