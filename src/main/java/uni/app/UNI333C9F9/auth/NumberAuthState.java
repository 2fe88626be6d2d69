/*
 * Prewarm outcomes sent to observers; LoginActivity rereads canOfferOneClick on any value.
 */
package uni.app.UNI333C9F9.auth;

public enum NumberAuthState {
    IDLE,
    PREPARING,
    AVAILABLE,
    UNAVAILABLE,
    ERROR
}
