package com.npaw.youbora.youborapluginooyala;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.npaw.youbora.youborapluginooyala";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 5003000;
    public static final String VERSION_NAME = "5.3.0";
}
