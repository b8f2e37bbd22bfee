package ph.evdara.customer;

public final class BuildConfig {
  public static final String API_BASE_URL = "https://shop-server.example/api/v1/";
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ph.evdara.customer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.5";
}
