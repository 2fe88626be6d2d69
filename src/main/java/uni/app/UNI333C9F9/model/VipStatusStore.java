/*
 * Persists one VIP status snapshot in a private SharedPreferences file, tagged with the user id it
 * was saved for. save writes the id, an active flag and the expiry string. load returns the
 * snapshot only when the stored id matches, while loadLatest ignores the id. Both rebuild a
 * VipStatus whose expired flag is the negation of the stored active flag, and clear wipes the
 * whole file.
 */
package uni.app.UNI333C9F9.model;

import android.content.Context;
import android.content.SharedPreferences;

public final class VipStatusStore {
    private static final String PREF_NAME = "mainapp_vip_status";
    private static final String KEY_ACTIVE = "vip_active";
    private static final String KEY_EXPIRE_AT = "vip_expire_at";
    private static final String KEY_USER_ID = "vip_user_id";

    private VipStatusStore() {
    }

    public static void save(Context context, long userId, VipStatus status) {
        // A null status is stored as inactive with an empty expiry, so a later load returns a
        // status with expired true and an empty expiry, not null.
        boolean active = status != null && status.isActive();
        prefs(context).edit()
                .putLong(KEY_USER_ID, userId)
                .putBoolean(KEY_ACTIVE, active)
                .putString(KEY_EXPIRE_AT, status == null ? "" : status.vipExpireAt)
                .apply();
    }

    public static VipStatus load(Context context, long userId) {
        SharedPreferences prefs = prefs(context);
        // The presence of KEY_ACTIVE shows that save has run. Null comes back both when nothing
        // was saved and when the snapshot belongs to another user, e.g. saved for 42 and loaded
        // for 7.
        if (!prefs.contains(KEY_ACTIVE) || prefs.getLong(KEY_USER_ID, -1L) != userId) {
            return null;
        }
        VipStatus status = new VipStatus();
        status.vipExpireAt = prefs.getString(KEY_EXPIRE_AT, "");
        status.expired = !prefs.getBoolean(KEY_ACTIVE, false);
        return status;
    }

    public static VipStatus loadLatest(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(KEY_ACTIVE)) {
            return null;
        }
        VipStatus status = new VipStatus();
        status.vipExpireAt = prefs.getString(KEY_EXPIRE_AT, "");
        status.expired = !prefs.getBoolean(KEY_ACTIVE, false);
        return status;
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
