package com.dravoro.translationpen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dravoro.com.translationpen";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.20.166";
  public static final int VERSION_CODE = 166;
}
