package com.valvadex.pos;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.valvadex.pos";
  public static final String VERSION_NAME = "1.6.85";
  public static final int VERSION_CODE = 125;
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APP_ORIGIN = "https://app.shopfront.example";
  public static final boolean STAGING_TRUST = false;
  public static final boolean PLAY_DISTRIBUTION = false;
}
