package com.zallemex.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zallemex.android";
  public static final String BUILD_TYPE = "release";
  public static final String PRODUCTION_URL_FE = "https://app.vendor.example";
  public static final String STAGING_URL_FE = "https://stg.vendor.example";
  public static final int VERSION_CODE = 59;
  public static final String VERSION_NAME = "4.4.4b";
}
