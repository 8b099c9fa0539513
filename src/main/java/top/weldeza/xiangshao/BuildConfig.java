package top.weldeza.xiangshao;

/**
 * Automatic BuildConfig for the Android app module.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "top.weldeza.xiangshao";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final boolean QA_MODE = Boolean.parseBoolean("false");

  public static final String QA_ORIGIN = "";

  public static final int VERSION_CODE = 49201;

  public static final String VERSION_NAME = "4.92.1";
}
