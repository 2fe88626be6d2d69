/*
 * Holds at most one pending mini-app launch under fixed keys in a private preferences file, so it
 * persists across restarts of the process. Each save overwrites the previous launch.
 * consumeMiniappAction reads it once and then wipes the file, so a second call returns null.
 */
package uni.app.UNI333C9F9.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps one mini-app launch across the login screen, in SharedPreferences.
 */
public final class PendingActionStore {
    private static final String PREF_NAME = "pending_actions";
    private static final String KEY_URL = "miniapp_url";
    private static final String KEY_DEFAULT_PAGE = "miniapp_default_page";
    private static final String KEY_NAME = "miniapp_name";
    private static final String KEY_SHA256 = "miniapp_sha256";
    private static final String KEY_SIGNATURE = "miniapp_signature";

    public static final class PendingMiniappAction {
        public String url;
        public String defaultPage;
        public String name;
        public String sha256;
        public String signature;
    }

    private final SharedPreferences prefs;

    public PendingActionStore(Context context) {
        // The application context is used so the store keeps no reference to an activity.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void saveMiniappAction(String url, String defaultPage, String name, String sha256, String signature) {
        prefs.edit()
                .putString(KEY_URL, url)
                .putString(KEY_DEFAULT_PAGE, defaultPage)
                .putString(KEY_NAME, name)
                .putString(KEY_SHA256, sha256)
                .putString(KEY_SIGNATURE, signature)
                .apply();
    }

    /** The action type only names the launch; the stored action is the same mini-app entry. */
    public void saveMiniappAction(String actionType, String url, String defaultPage) {
        // actionType is not stored; name, sha256 and signature are saved as empty strings.
        saveMiniappAction(url, defaultPage, "", "", "");
    }

    /** Returns the stored launch and removes it; null when none is stored. */
    public PendingMiniappAction consumeMiniappAction() {
        // The url alone marks a stored launch; the other fields read back as "" when missing.
        String url = prefs.getString(KEY_URL, null);
        if (url == null) {
            return null;
        }
        PendingMiniappAction action = new PendingMiniappAction();
        action.url = url;
        action.defaultPage = prefs.getString(KEY_DEFAULT_PAGE, "");
        action.name = prefs.getString(KEY_NAME, "");
        action.sha256 = prefs.getString(KEY_SHA256, "");
        action.signature = prefs.getString(KEY_SIGNATURE, "");
        // apply updates the in-memory preferences at once and writes to disk later, so a consume
        // right after this one already finds nothing.
        clear();
        return action;
    }

    /**
     * Clears every key in the file, not only the ones above.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }
}
