package net.brineza.plugins.onesignal;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "net.brineza.plugins.onesignal";
  public static final String BUILD_TYPE = "buildLibRelease";
}
