package com.galvivo.analytics.provider.firebase;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.galvivo.analytics.provider.firebase";
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_VERSION_NAME = "25.1.3";
  public static final int LIBRARY_VERSION_CODE = 250103;
}
