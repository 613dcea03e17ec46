// Stand-in for the runtime library's DexBridge (part of the runtime dex the wrapper adds to a wrapped
// apk): the call AppClassWeaver inserts at the start of the app class's onCreate. It does nothing here.
package com.safedk.android.internal;

import android.app.Application;

public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
    }
}
