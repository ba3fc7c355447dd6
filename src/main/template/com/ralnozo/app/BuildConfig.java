package com.ralnozo.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ralnozo.app";
    public static final int VERSION_CODE = ${versionCode};
    public static final String VERSION_NAME = "${versionName}";
}
