/*
 * Records and enforces the user's privacy consent before login. Consent is kept as a version
 * number plus a timestamp through ConsentStore, and counts as granted when the stored version is
 * at least CURRENT_VERSION. request runs the action at once when granted; otherwise it shows a
 * confirm dialog whose accept button records consent and then runs the action. requestLogin shows
 * that dialog whenever the login screen's own checkbox was not accepted, and that checkbox state
 * lives in a separate preferences file. The dialog text gets clickable links that open policy
 * pages in WebViewActivity.
 */
package uni.app.UNI333C9F9.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import uni.app.UNI333C9F9.ui.UiDialog;
import uni.app.UNI333C9F9.ui.WebViewActivity;

public final class PrivacyConsentCoordinator {
    /**
     * Raising this makes every earlier stored version count as not granted, so users are asked
     * again.
     */
    public static final int CURRENT_VERSION = 1;
    public static final String LOGIN_PREF_NAME = "login_display";
    public static final String LOGIN_KEY_CHECKED = "privacy_checked";
    private static final String PREF_NAME = "privacy_consent";
    private static final String LOGIN_CONSENT_MESSAGE =
            "\u767b\u5f55\u524d\u8bf7\u9605\u8bfb\u5e76\u540c\u610f\u300a\u9690\u79c1\u653f\u7b56\u300b\u548c\u300a\u7528\u6237\u534f\u8bae\u300b";
    private static final String KEY_VERSION = "consent_version";
    private static final String KEY_AT = "consent_at";

    /**
     * Narrow storage seam: the package-private constructor accepts any implementation, while the
     * public one wraps SharedPreferences.
     */
    interface ConsentStore {
        int getInt(String key, int defaultValue);

        void putInt(String key, int value);

        void putLong(String key, long value);
    }

    private final ConsentStore store;

    public PrivacyConsentCoordinator(Context context) {
        this(new PreferencesStore(context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)));
    }

    PrivacyConsentCoordinator(ConsentStore store) {
        this.store = store;
    }

    public boolean isGranted() {
        // A missing key reads as 0, below CURRENT_VERSION, so a fresh install starts ungranted.
        return store.getInt(KEY_VERSION, 0) >= CURRENT_VERSION;
    }

    public void grant() {
        store.putInt(KEY_VERSION, CURRENT_VERSION);
        store.putLong(KEY_AT, System.currentTimeMillis());
    }

    public static boolean isLoginChecked(Context context) {
        // A null context reads as unchecked.
        return context != null && context.getSharedPreferences(LOGIN_PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(LOGIN_KEY_CHECKED, false);
    }

    public static void setLoginChecked(Context context, boolean checked) {
        if (context != null) {
            context.getSharedPreferences(LOGIN_PREF_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean(LOGIN_KEY_CHECKED, checked).commit();
        }
    }

    /** Records agreement before invoking the caller-owned action. */
    public void agreeAndRun(Runnable afterGrant) {
        // With no action to run, consent is not recorded either.
        if (afterGrant == null) return;
        grant();
        afterGrant.run();
    }

    public void request(Activity activity, Runnable afterGrant) {
        if (activity == null || afterGrant == null) {
            return;
        }
        if (isGranted()) {
            afterGrant.run();
            return;
        }
        UiDialog.showConfirm(activity, "\u8bf7\u5148\u540c\u610f\u534f\u8bae",
                loginConsentMessage(activity),
                "\u6682\u4e0d\u767b\u5f55", "\u540c\u610f\u5e76\u767b\u5f55", () -> agreeAndRun(afterGrant));
    }

    public void requestLogin(Activity activity, boolean displayConsentAccepted,
                             Runnable afterGrant) {
        if (activity == null || afterGrant == null) return;
        // An accepted checkbox defers to request, which skips the dialog if consent is already
        // stored; otherwise the dialog appears even when consent exists.
        if (displayConsentAccepted) {
            request(activity, afterGrant);
            return;
        }
        UiDialog.showConfirm(activity, "\u8bf7\u5148\u540c\u610f\u534f\u8bae",
                loginConsentMessage(activity),
                "\u6682\u4e0d\u767b\u5f55", "\u540c\u610f\u5e76\u767b\u5f55",
                () -> agreeAndRun(afterGrant));
    }

    private static SpannableString loginConsentMessage(Activity activity) {
        SpannableString message = new SpannableString(LOGIN_CONSENT_MESSAGE);
        setLink(message, "\u300a\u9690\u79c1\u653f\u7b56\u300b", PrivacyPolicyLinks.PRIVACY, activity);
        setLink(message, "\u300a\u7528\u6237\u534f\u8bae\u300b", PrivacyPolicyLinks.USER_AGREEMENT, activity);
        return message;
    }

    private static void setLink(SpannableString message, String text, String url, Activity activity) {
        // The link covers the first occurrence of the text; if the text is absent, the message
        // keeps no link for it.
        int start = message.toString().indexOf(text);
        if (start < 0) return;
        message.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Each link opens WebViewActivity with its address in the "url" extra.
                activity.startActivity(new Intent(activity, WebViewActivity.class)
                        .putExtra("url", url));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.rgb(22, 186, 87));
                // Links draw in a fixed green with no underline.
                ds.setUnderlineText(false);
            }
        }, start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static final class PreferencesStore implements ConsentStore {
        private final SharedPreferences preferences;

        PreferencesStore(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        @Override
        public int getInt(String key, int defaultValue) {
            return preferences.getInt(key, defaultValue);
        }

        @Override
        public void putInt(String key, int value) {
            // Each put commits synchronously, so grant's version and timestamp are written as two
            // separate commits.
            preferences.edit().putInt(key, value).commit();
        }

        @Override
        public void putLong(String key, long value) {
            preferences.edit().putLong(key, value).commit();
        }
    }
}
