package com.pellato.supersound.nativeapp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pellato.supersound";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.5";
    public static final int VERSION_CODE = 242;
    public static final boolean OVERSEAS_EDITION = true;
    public static final String API_BASE = "https://service.example/api/syvoza/app";
}
