package com.meldelix.sdk.mobileads.admobintegration;

/**
 * Holds reference to Resource values.
 */
@SuppressWarnings("unused")
public final class R {

    private R() {}

    public static final class string {

        public static final int app_name = 2131951668;

        private string() {}
    }
}
