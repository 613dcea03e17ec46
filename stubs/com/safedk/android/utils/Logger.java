// Stand-in for the runtime library's com.safedk.android.utils.Logger (that runtime is not served here):
// the instrumentation wrappers log through it before each call they wrap.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    public static void d(String message) {
        Log.d("Logger", message);
    }
}
