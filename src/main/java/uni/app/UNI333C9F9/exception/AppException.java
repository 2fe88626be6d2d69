package uni.app.UNI333C9F9.exception;

/**
 * Unchecked failure with a message meant for display. authExpired marks a session the server no
 * longer accepts.
 */
public class AppException extends RuntimeException {
    private final boolean authExpired;

    public AppException(String message) {
        // Not auth-expired. Only the three-argument constructor can set the flag.
        this(message, null, false);
    }

    public AppException(String message, Throwable cause) {
        this(message, cause, false);
    }

    public AppException(String message, Throwable cause, boolean authExpired) {
        super(message, cause);
        this.authExpired = authExpired;
    }

    public boolean isAuthExpired() {
        return authExpired;
    }
}
