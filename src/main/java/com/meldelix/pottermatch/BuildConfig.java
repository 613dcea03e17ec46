package com.meldelix.pottermatch;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.meldelix.pottermatch";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 109000347;

  public static final String VERSION_NAME = "109.0.347";
}
