/*
 * Immutable outcome of a WeChat login: either success with a non-blank code, or failure with a
 * message that is never null or blank.
 */
package uni.app.UNI333C9F9.wechat;

public final class WechatAuthResult {
    private static final String FALLBACK_ERROR_MESSAGE = "微信登录失败，请稍后重试";

    private final boolean success;
    private final String code;
    private final String errorMessage;

    private WechatAuthResult(boolean success, String code, String errorMessage) {
        this.success = success;
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public static WechatAuthResult success(String code) {
        // A blank code such as "  " becomes a failure rather than a success with no code.
        if (code == null || code.trim().isEmpty()) {
            return error(null);
        }
        return new WechatAuthResult(true, code, null);
    }

    public static WechatAuthResult cancelled() {
        return new WechatAuthResult(false, null, "已取消微信登录");
    }

    public static WechatAuthResult error(String errorMessage) {
        // Null or whitespace-only text falls back to the default failure message.
        String message = errorMessage == null || errorMessage.trim().isEmpty()
                ? FALLBACK_ERROR_MESSAGE : errorMessage;
        return new WechatAuthResult(false, null, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
