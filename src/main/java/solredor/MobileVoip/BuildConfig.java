package solredor.MobileVoip;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "solredor.MobileVoip.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "mobilevoip";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0-debug";
  public static final boolean ANALYTICS = true;
  public static final boolean AUTOVERIFY = true;
  public static final boolean CRASHLYTICS = true;
  public static final boolean DOMAINFRONTING = false;
  public static final boolean DYCOLO = true;
  public static final int REGISTER_DEFAULT_LABEL = -1;
  public static final boolean NOTIFICATIONS = true;
}
