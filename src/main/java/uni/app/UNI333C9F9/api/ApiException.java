/*
 * Checked error for failed API calls, carrying only a message that ApiClient inspects.
 */
package uni.app.UNI333C9F9.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
