package com.dalmeria.inevent;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ventbundle.ventbundle";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "generatingFlavor";
  public static final int VERSION_CODE = 475;
  public static final String VERSION_NAME = "3.3.10";
  public static final boolean INSTRUMENTATION = false;
}
