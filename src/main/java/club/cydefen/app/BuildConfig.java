package club.cydefen.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "club.cydefen.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.14";
  public static final int VERSION_CODE = 15;
  public static final boolean FIXTURES_ENABLED = false;
  public static final boolean PAYMENT_TEST_ENABLED = false;
  public static final boolean PAYMENT_BROWSER_SANDBOX = false;
  public static final boolean TRAINING_TEST_ENABLED = false;
  public static final boolean APP_AUTH_ENABLED = true;
  public static final boolean BUSINESS_WRITES_ENABLED = false;
  public static final boolean WEBSITE_BUSINESS_ENABLED = true;
  public static final String AUTH_ORIGIN = "https://portal.example";
  public static final int MINIMUM_WEBVIEW_MAJOR = 111;
}
