package com.npaw.youbora.plugins.insidesecurexoplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.npaw.youbora.plugins.insidesecurexoplayer";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 6003000;
    public static final String VERSION_NAME = "6.3.0";
}
