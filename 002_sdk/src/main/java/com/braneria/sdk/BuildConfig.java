package com.braneria.sdk;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "";
    public final static int VERSION_CODE = 242;
    public final static String VERSION_NAME = "2.4.2";

    // Fields from build type: release
    public final static String PACKAGE_NAME = "com.braneria.sdk";
}
