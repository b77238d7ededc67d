package cn.mellatec.health;

/**
 * Automatic fixed values of BuildConfig
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "cn.mellatec.health";
    public final static String BUILD_TYPE = "release";
    public final static int VERSION_CODE = 3;
    public final static String VERSION_NAME = "1.0.2";
    public final static String SERVER_BASE_URL = "https://health-app.example/tg";
}
