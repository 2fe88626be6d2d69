/*
 * Fixed web addresses of the about, user agreement, privacy and membership pages; the consent
 * dialog links to the privacy and user agreement pages.
 */
package uni.app.UNI333C9F9.privacy;

/** Shared privacy-policy URLs for login and consent screens. */
public final class PrivacyPolicyLinks {
    public static final String ABOUT =
            "https://static.app.example/articles/about.html";
    public static final String USER_AGREEMENT =
            "https://static.app.example/articles/user.html";
    public static final String PRIVACY =
            "https://static.app.example/articles/yinsizhengce.html";
    public static final String MEMBERSHIP =
            "https://static.app.example/articles/huiyuanfuwu.html";

    private PrivacyPolicyLinks() {
    }
}
