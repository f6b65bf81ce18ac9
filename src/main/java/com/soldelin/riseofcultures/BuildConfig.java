package com.soldelin.riseofcultures;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.soldelin.riseofcultures";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1101004;
  public static final String VERSION_NAME = "1.101.4";
}
