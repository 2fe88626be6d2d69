/*
 * Immutable classification of one SDK result: a Kind plus a token and a message, created through
 * one factory per kind.
 */
package uni.app.UNI333C9F9.auth;

public final class NumberAuthResult {
    public enum Kind { PAGE_SHOWN, SUCCESS, CANCELLED, RETRYABLE, FAILURE }
    private final Kind kind;
    private final String token;
    private final String message;
    private NumberAuthResult(Kind kind, String token, String message) {
        this.kind = kind;
        this.token = token == null ? "" : token;
        // A null or blank message becomes the fallback text, so page-shown and success results,
        // which pass an empty message, carry that text too; a null token becomes empty.
        this.message = message == null || message.trim().isEmpty() ? "一键登录不可用，请使用短信验证码登录" : message;
    }
    public static NumberAuthResult pageShown() { return new NumberAuthResult(Kind.PAGE_SHOWN, "", ""); }
    public static NumberAuthResult success(String token) { return new NumberAuthResult(Kind.SUCCESS, token, ""); }
    public static NumberAuthResult cancelled(String message) { return new NumberAuthResult(Kind.CANCELLED, "", message); }
    public static NumberAuthResult retryable(String message) { return new NumberAuthResult(Kind.RETRYABLE, "", message); }
    public static NumberAuthResult failure(String message) { return new NumberAuthResult(Kind.FAILURE, "", message); }
    public Kind kind() { return kind; }
    public String token() { return token; }
    public String message() { return message; }
    public boolean isPageShown() { return kind == Kind.PAGE_SHOWN; }
    /**
     * Success also needs a non-blank token: success("  ") has kind SUCCESS, yet isSuccess returns
     * false.
     */
    public boolean isSuccess() { return kind == Kind.SUCCESS && !token.trim().isEmpty(); }
    public boolean isCancelled() { return kind == Kind.CANCELLED; }
    public boolean isRetryable() { return kind == Kind.RETRYABLE; }
}
