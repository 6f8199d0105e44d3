package com.gartanix.whiteboardlocal;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.gartanix.whiteboardlocal";

  public static final String BUILD_TYPE = "debug";

  public static final String FLAVOR = "localModeGeneric";

  public static final int VERSION_CODE = 23;

  public static final String VERSION_NAME = "ViiBoard";

  public static final String OTA_APP_CODE = "ViiWhiteBoard";

  public static final String COMPLEX_VERSION = "1.1.5(20260901)";

  public static final String DISPLAY_VERSION =
  "1.1.5(20260901)-alpha";

  public static final String FLAVOR_device = "generic";

  public static final String FLAVOR_mode = "localMode";
}
