package com.npaw.youbora.lib6.triton;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.npaw.youbora.lib6.triton";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6_007_005;
  public static final String VERSION_NAME = "6.7.5";
}
