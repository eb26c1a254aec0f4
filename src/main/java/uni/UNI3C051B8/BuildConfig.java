package uni.UNI3C051B8;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNI3C051B8";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9821;
  public static final String VERSION_NAME = "9.8.21";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "33433035314238";
}
