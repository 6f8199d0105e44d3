package com.gartanix.mars;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.gartanix.mars";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "localModeGeneric";
  public static final String FLAVOR_mode = "localMode";
  public static final String FLAVOR_device = "generic";
}
