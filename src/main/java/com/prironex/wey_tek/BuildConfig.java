package com.prironex.wey_tek;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prironex.weytekhd";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ble";
  public static final int VERSION_CODE = 240218;
  public static final String VERSION_NAME = "3.0";
}
