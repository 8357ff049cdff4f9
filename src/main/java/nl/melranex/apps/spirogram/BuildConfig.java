package nl.melranex.apps.spirogram;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nl.melranex.apps.spirogram";
  public static final String BUILD_TYPE = "gzmprod";
  public static final String FLAVOR = "spiro";
  public static final int VERSION_CODE = 286;
  public static final String VERSION_NAME = "2.3.4";
  public static final int BASE_APP_ID = 1;
  public static final String BASE_SCHEME = "https";
  public static final String BASE_HOST = "www.portal.example";
  public static final String BASE_PATH = "/gzm/";
  public static final String PHX_CONTENTS_PATH = "/productie/";
}
