package cz.rennetro.android.anita;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cz.rennetro.android.anita";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionMode";
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "1.1.01";
}
