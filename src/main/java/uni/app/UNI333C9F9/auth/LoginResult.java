/*
 * Immutable outcome of one login attempt, built only through the success and failure factories,
 * recording whether it succeeded, which LoginMethod was used and a message.
 */
package uni.app.UNI333C9F9.auth;

public final class LoginResult {
    private final boolean success;
    private final LoginMethod method;
    private final String message;

    private LoginResult(boolean success, LoginMethod method, String message) {
        this.success = success;
        this.method = method;
        // A null message is stored as empty, so message() never returns null.
        this.message = message == null ? "" : message;
    }

    public static LoginResult success(LoginMethod method) {
        return new LoginResult(true, method, "");
    }

    public static LoginResult failure(LoginMethod method, String message) {
        return new LoginResult(false, method, message);
    }

    public boolean isSuccess() { return success; }
    public LoginMethod method() { return method; }
    public String message() { return message; }
    /**
     * Returns false for every result.
     */
    public boolean requiresPasswordSetup() { return false; }
}
