package ru.obvonex.drivers10.service;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.obvonex.drivers10.service";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "defaultConfig";
  public static final int VERSION_CODE = 1010070099;
  public static final String VERSION_NAME = "10.10.7.0";
}
