package cyou.offex.control;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cyou.offex.control";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "8.0";
  public static final String ADS_APP_ID = "ca-app-pub-3940256099942544~3347511713";
}
