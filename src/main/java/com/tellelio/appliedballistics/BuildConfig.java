package com.tellelio.appliedballistics;

public final class BuildConfig {
    public static final String AMPLITUDE_API_KEY = "YOUR_AMPLITUDE_API_KEY";
    public static final String APPLICATION_ID = "com.tellelio.appliedballistics";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 552;
    public static final String VERSION_NAME = "3.4.6";
}
