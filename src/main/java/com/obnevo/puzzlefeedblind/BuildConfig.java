package com.obnevo.puzzlefeedblind;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.obnevo.puzzlefeedblind";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.39";
    public static final int VERSION_CODE = 39;
}
