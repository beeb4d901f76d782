package com.obtavia.enquiry;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obtavia.enquiry";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.24";
  public static final int VERSION_CODE = 59;
}
