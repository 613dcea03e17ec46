package com.safedk.infra;

public final class BuildConfig {
    public final static String PLUGIN_VERSION = "5.10.1";
    public final static String APP_DEX_VERSION = "6.10.1";
    public final static String WRAPPER_VERSION = "2.24.0";
}
