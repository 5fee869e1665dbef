package com.android.update;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tv.atmosphere.android.ota";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "atmosphere";
    public static final int VERSION_CODE = 1081;
    public static final String VERSION_NAME = "2.0.41.2";
}
