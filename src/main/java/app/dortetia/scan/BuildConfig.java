package app.dortetia.scan;

public final class BuildConfig {
    public static final boolean DEBUG =
            Boolean.parseBoolean("true");
    public static final String APPLICATION_ID =
            "app.carscannest.scan";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "universal";
    public static final int VERSION_CODE = 1072;
    public static final String VERSION_NAME = "0.1.72";
}
