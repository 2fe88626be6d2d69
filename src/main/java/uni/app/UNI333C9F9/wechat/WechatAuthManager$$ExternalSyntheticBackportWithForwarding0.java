/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package uni.app.UNI333C9F9.wechat;

public final class WechatAuthManager$$ExternalSyntheticBackportWithForwarding0 {
}
