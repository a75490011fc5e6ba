package plus.H5EAA194E;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "plus.H5EAA194E";
    public static final String BUILD_TYPE = "release";
    public static final String OAK = "YOUR_APP_KEY";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "a.0.0.6";
    public static final String UTSVersion = "483545414131393445";
}
