/*
 * Enumerates the login methods a LoginResult can record.
 */
package uni.app.UNI333C9F9.auth;

public enum LoginMethod {
    PHONE_CODE,
    PHONE_NUMBER_AUTH,
    WECHAT,
    OTHER
}
