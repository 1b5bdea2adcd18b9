package com.cyvonor.doctor.activity;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyvonor.doctor.activity";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.8.0";
  public static final int VERSION_CODE = 592;
}
