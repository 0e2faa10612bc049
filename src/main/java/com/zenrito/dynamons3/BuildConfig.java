package com.zenrito.dynamons3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenrito.dynamons3";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11270;
  public static final String VERSION_NAME = "1.12.70";
}
