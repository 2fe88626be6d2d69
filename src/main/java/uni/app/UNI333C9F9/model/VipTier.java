/*
 * Holds one purchasable VIP plan, filled from a JSON object by fromJson, where each missing field
 * falls back to zero or an empty string.
 */
package uni.app.UNI333C9F9.model;

import org.json.JSONObject;

import uni.app.UNI333C9F9.util.JsonValues;

public class VipTier {
    public long id;
    public String name = "";
    public double price;
    public double originalPrice;
    public int durationDays;
    public String tag = "";
    public String description = "";
    public int sort;
    public int status;

    public static VipTier fromJson(JSONObject object) {
        VipTier tier = new VipTier();
        // A null object yields a default tier, never null.
        if (object == null) {
            return tier;
        }
        tier.id = object.optLong("id", 0);
        tier.name = JsonValues.optString(object, "name", "");
        tier.price = object.optDouble("price", 0);
        tier.originalPrice = object.optDouble("originalPrice", 0);
        // "durationDays" wins and "duration" is the fallback, so {"duration":30} gives 30 and
        // neither key gives 0.
        tier.durationDays = object.optInt("durationDays", object.optInt("duration", 0));
        tier.tag = safeTag(JsonValues.optString(object, "tag", ""));
        // "descr" serves as the fallback key for the description.
        tier.description = JsonValues.optString(object, "description", JsonValues.optString(object, "descr", ""));
        tier.sort = object.optInt("sort", 0);
        tier.status = object.optInt("status", 0);
        return tier;
    }

    public static String safeTag(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        // A literal "null" in any letter case becomes empty, so " NULL " gives "".
        return "null".equalsIgnoreCase(trimmed) ? "" : trimmed;
    }
}
