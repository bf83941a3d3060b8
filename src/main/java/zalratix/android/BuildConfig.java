package zalratix.android;

public final class BuildConfig {

  public static final String APPLICATION_ID = "com.sinope.zalratix.android";
  public static final String APP_FLIP_CLIENT_ID = "APP_FLIP_CLIENT_ID_PLACEHOLDER";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String MOBILE_API_URL = "https://mobile-api.vendor.example/api/";
  public static final String OAUTH_URL = "https://auth.vendor.example";
  public static final String WEBVIEW_HOST = "vendor.example";
  public static final String WEBVIEW_URL = "https://vendor.example";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "2.7.4";

  public static final Boolean WEBVIEW_DEBUG = true;
}
