/*
 * Holds the launch-mode value passed to each createWXAPI call in this app.
 */
package uni.app.UNI333C9F9.wechat;

public final class WechatSdkConfig {
    public static final int DIRECT_LAUNCH_MODE = 1;

    private WechatSdkConfig() {
    }
}
