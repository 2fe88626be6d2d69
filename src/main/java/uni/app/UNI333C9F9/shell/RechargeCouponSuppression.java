/*
 * Stores one user ID and a recharge timestamp in a private SharedPreferences file, and reports a
 * user as suppressed for a fixed window after that timestamp. Only one pair is kept, so marking a
 * second user overwrites the first.
 */
package uni.app.UNI333C9F9.shell;

import android.content.Context;
import android.content.SharedPreferences;

public final class RechargeCouponSuppression {
    public static final long SUPPRESSION_WINDOW_MINUTES = 24 * 60L;
    /**
     * 1,440 minutes × 60 × 1,000 = 86,400,000 ms, which is 24 hours.
     */
    public static final long SUPPRESSION_WINDOW_MILLIS = SUPPRESSION_WINDOW_MINUTES * 60L * 1000L;
    private static final String PREF_NAME = "mainapp_recharge_coupon_suppression";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_RECHARGED_AT = "recharged_at";

    private RechargeCouponSuppression() {}

    public static boolean isSuppressed(Context context, long userId) {
        // A null context or a non-positive ID is never suppressed and never marked.
        if (context == null || userId <= 0L) return false;
        SharedPreferences prefs = prefs(context);
        // -1 is returned when nothing is stored, so any other user ID is simply not suppressed.
        if (prefs.getLong(KEY_USER_ID, -1L) != userId) return false;
        long rechargedAt = prefs.getLong(KEY_RECHARGED_AT, 0L);
        return isSuppressedWithinWindow(rechargedAt, System.currentTimeMillis(), SUPPRESSION_WINDOW_MILLIS);
    }

    public static void markSuppressed(Context context, long userId) {
        if (context == null || userId <= 0L) return;
        prefs(context).edit()
                .putLong(KEY_USER_ID, userId)
                .putLong(KEY_RECHARGED_AT, System.currentTimeMillis())
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        Context appContext = context.getApplicationContext();
        return (appContext != null ? appContext : context)
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A zero rechargedAt (never marked), a clock now earlier than rechargedAt, or a non-positive
     * window all give false. The upper bound is exclusive: with rechargedAt 1,000, now 86,400,999
     * is suppressed (difference 86,399,999) but now 86,401,000 is not.
     */
    static boolean isSuppressedWithinWindow(long rechargedAt, long now, long windowMillis) {
        return rechargedAt > 0L
                && now >= rechargedAt
                && windowMillis > 0L
                && now - rechargedAt < windowMillis;
    }
}
