// Stand-in for the runtime library's SDK map (see com/safedk/android/SafeDK.java in stubs/): the
// wrapper (SdksMappingRewriter) writes the app's SDKs and versions into sdksJson.
package com.safedk.android.utils;

public class SdksMapping {
    static String sdksJson;
}
