package com.npaw.youbora.lib6.bitmovin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.npaw.youbora.lib6.bitmovin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 6000000;
  public static final String VERSION_NAME = "6.0.0";
}
