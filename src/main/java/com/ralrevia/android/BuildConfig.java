package com.ralrevia.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.ralrevia.android.cloudflare.test";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "0.9.0-cloudflare-test";
    public static final String SITE_BASE_URL = "https://learning-site.example";
}
