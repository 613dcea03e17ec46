package com.meldelix.sdk.mobileads.amazon;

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

    public static final class style {

        public static final int NoWindow = 2132017509;
        public static final int Theme_AppCompat = 2132017761;

        private style() {}
    }
}
