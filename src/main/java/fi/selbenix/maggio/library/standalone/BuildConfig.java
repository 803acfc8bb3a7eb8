package fi.selbenix.maggio.library.standalone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fi.selbenix.maggio.droidmondtemplate";
  public static final String BUILD_TYPE = "releaseArm";
  public static final String FLAVOR = "droidmondtemplate";
  public static final int VERSION_CODE = 273;
  public static final String VERSION_NAME = "1.0";
}
