package com.belralia.movingcompanion.lite;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.belralia.movingcompanion.lite";
  public final static String BUILD_TYPE = "release";
  public final static String VERSION_NAME = "5.1";
  public final static int VERSION_CODE = 27;
}
