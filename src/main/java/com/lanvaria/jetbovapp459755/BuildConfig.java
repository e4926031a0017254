package com.lanvaria.jetbovapp459755;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lanvaria.jetbovapp459755";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30805;
  public static final String VERSION_NAME = "3.8.5";
}
