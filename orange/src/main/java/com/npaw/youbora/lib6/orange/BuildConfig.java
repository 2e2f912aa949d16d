package com.npaw.youbora.lib6.orange;

public final class BuildConfig {

  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6007000;
  public static final String VERSION_NAME = "6.7.0";
  public static final String LIBRARY_PACKAGE_NAME = "com.npaw.youbora.lib6.orange";
  public static final String FLAVOR = "";
  public static final boolean DEBUG = false;

  @Deprecated
  public static final String APPLICATION_ID = "com.npaw.youbora.lib6.orange";

}
