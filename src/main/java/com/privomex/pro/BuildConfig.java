package com.privomex.pro;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.privomex.iso";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.5.34";
    public static final int VERSION_CODE = 54;
    public static final String PANEL_BASE_URL = "https://panel.example";
}
