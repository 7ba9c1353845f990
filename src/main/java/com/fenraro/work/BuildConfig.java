package com.fenraro.work;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.fenraro.work";
  public static final String BUILD_TYPE = "debug";
  public static final String BASE_URL = "https://api.example/";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.0";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
