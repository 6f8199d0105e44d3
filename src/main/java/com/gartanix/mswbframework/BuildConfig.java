package com.gartanix.mswbframework;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.gartanix.mswbframework";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "localMode";
  public static final String FLAVOR_device = "generic";
  public static final String FLAVOR_mode = "localMode";
  public static final boolean IS_LOCAL_MODE = true;
  public static final String MODE_FLAVOR = "localMode";
  public static final boolean ENABLE_HUANGLONG_ACCELERATION = false;
}
