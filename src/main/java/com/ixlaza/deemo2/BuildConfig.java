package com.ixlaza.deemo2;

/**
 * Auto generated file
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixlaza.deemo2";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 84403410;
    public static final String VERSION_NAME = "4.1.8";
}
