package com.callenia.tokinfodroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
    public final static String FLAVOR = "";
    public final static int VERSION_CODE = 19;
    public final static String VERSION_NAME = "1.6b";
    public final static String BUILD_TYPE = "debug";
    public final static String PACKAGE_NAME = "com.callenia.tokinfodroid";
}
