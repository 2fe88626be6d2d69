/*
 * Immutable payment outcome in three forms: success, cancelled with a fixed message, or error with
 * the caller's message stored as given, even if null.
 */
package uni.app.UNI333C9F9.wechat;

public final class WechatPayResult {
    public final boolean success;
    public final boolean cancelled;
    public final String message;

    private WechatPayResult(boolean success, boolean cancelled, String message) {
        this.success = success;
        this.cancelled = cancelled;
        this.message = message;
    }

    public static WechatPayResult success() {
        return new WechatPayResult(true, false, null);
    }

    public static WechatPayResult cancelled() {
        return new WechatPayResult(false, true, "已取消微信支付");
    }

    public static WechatPayResult error(String message) {
        return new WechatPayResult(false, false, message);
    }
}
