package com.galvivo.analytics.provider.firebase;

public final class BuildConfig {
  /**
   * The Library Version Name
   */
  public static final String LIBRARY_VERSION_NAME = "24.1.3";
  /**
   * The Library Version Code
   */
  public static final int LIBRARY_VERSION_CODE = 240103;
  /**
   * Whether this is a debug build.
   */
  public static final boolean DEBUG = false;
  /**
   * The Build Type
   */
  public static final String BUILD_TYPE = "release";
  /**
   * The Library Package Name
   */
  public static final String LIBRARY_PACKAGE_NAME = "com.galvivo.analytics.provider.firebase";
}
