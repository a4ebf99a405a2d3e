package net.talsano.app.v2;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "net.talsano.app.v2";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "beta";
  public static final int VERSION_CODE = 127;
  public static final String VERSION_NAME = "2.0.0-beta10.16.16";
  public static final String BUILD_CHANNEL = "beta";
  public static final String TALSANO_API_BASE_URL = "https://app-backend.example/";
  public static final boolean IS_BETA_BUILD = true;
}
