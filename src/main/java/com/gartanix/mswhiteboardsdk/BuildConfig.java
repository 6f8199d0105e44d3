package com.gartanix.mswhiteboardsdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.gartanix.mswhiteboardsdk";
  public static final String BUILD_TYPE = "debug";
  public static final String MODE_FLAVOR = "localMode";
  public static final String FLAVOR_device = "generic";
  public static final String FLAVOR_mode = "localMode";
  public static final boolean IS_HUANGLONG_CHANNEL = false;
  public static final String FLAVOR = "localModeGeneric";
}
