package uni.app.UNI333C9F9;

public final class BuildConfig {
    public static final String APPLICATION_ID = "uni.app.UNI333C9F9";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String NUMBER_AUTH_SCHEME_SECRET = "YOUR_NUMBER_AUTH_SCHEME_SECRET";
    public static final String MINIAPP_WGT_PASSWORD = "YOUR_MINIAPP_WGT_PASSWORD";
    public static final String VERSION_NAME = "1.3.0";
    public static final int VERSION_CODE = 1003000;
}
