// Stand-in for the runtime library the wrapper adds to every wrapped apk (the jar entry named by
// com/safedk/infra/BuildConfig.APP_DEX_VERSION is built from these stubs at build time). Only what the
// wrapper reads or the wrapped code calls is here, and it does nothing at run time.
package com.safedk.android;

public class SafeDK {
    // set by the wrapper (SafeDKRewriter) to the run's settings
    public static boolean forceInstrumentation;
    public static boolean multidex;
}
