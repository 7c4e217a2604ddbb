package com.zentevan.svane.svaneremote;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.svane.svaneremote";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ReleaseBuild";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "Version 1.8";
}
