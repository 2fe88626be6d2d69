package uni.app.UNI333C9F9.model;

import org.json.JSONObject;

import uni.app.UNI333C9F9.util.JsonValues;

public class VipStatus {
    public String vipExpireAt = "";
    public String tierName = "";
    public boolean expired;

    public static VipStatus fromJson(JSONObject o) {
        VipStatus r = new VipStatus();
        if (o == null) return r;
        r.vipExpireAt = blankIfNull(JsonValues.optString(o, "vipExpireAt", ""));
        // tierName also goes through blankIfNull, which only blanks empty or literal "null" strings
        // and does not check dates.
        r.tierName = blankIfNull(JsonValues.optString(o, "tierName", ""));
        r.expired = o.optBoolean("expired", false);
        return r;
    }

    static String blankIfNull(String value) {
        return value == null || value.isEmpty() || "null".equals(value) ? "" : value;
    }

    /**
     * Needs a non-empty expiry and expired false. The expiry text itself is never compared with
     * the current time.
     */
    public boolean isActive() {
        return !expired && vipExpireAt != null && !vipExpireAt.isEmpty();
    }
}
