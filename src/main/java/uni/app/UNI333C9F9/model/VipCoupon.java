package uni.app.UNI333C9F9.model;

import org.json.JSONObject;

import uni.app.UNI333C9F9.util.JsonValues;

public class VipCoupon {
    public static final int STATUS_UNUSED = 0;
    public static final int STATUS_USED = 1;
    public static final int STATUS_EXPIRED = 2;

    /** Coupon configuration identifier; falls back to {@link #id} when absent. */
    public long couponConfigId;
    /** Personal claimed-coupon identifier. */
    public long claimedId;
    public long id;
    public String name = "", description = "", page = "", action = "", expiresAt = "";
    public boolean claimed;
    public int status, type;
    public double value;
    public long tierId;

    public static VipCoupon fromJson(JSONObject o) {
        VipCoupon c = new VipCoupon();
        if (o == null) return c;
        c.id = o.optLong("id", 0L);
        // Defaults to id, so a response without couponConfigId keys on the coupon's own id.
        c.couponConfigId = o.optLong("couponConfigId", c.id);
        c.claimedId = o.optLong("claimedId", 0L);
        // couponName is preferred, with name and then the fixed label as fallbacks.
        c.name = JsonValues.optString(o, "couponName", JsonValues.optString(o, "name", "优惠券"));
        c.description = JsonValues.optString(o, "description", "");
        // type defaults to 1 and status to STATUS_UNUSED when absent.
        c.type = o.optInt("type", 1);
        c.value = o.optDouble("value", 0.0);
        c.tierId = o.optLong("tierId", 0L);
        c.claimed = o.optBoolean("claimed", false);
        c.status = o.optInt("status", STATUS_UNUSED);
        c.page = JsonValues.optString(o, "page", "");
        c.action = JsonValues.optString(o, "action", "");
        c.expiresAt = JsonValues.optString(o, "expiresAt", "");
        return c;
    }

    /** A coupon without a tier applies to every tier. */
    public boolean applicableTo(VipTier tier) {
        // A null tier never matches, and any tierId of 0 or below counts as "no tier".
        return tier != null && (tierId <= 0L || tierId == tier.id);
    }

    public double discountFolds() {
        // Returned as stored, with no conversion applied.
        return value;
    }

    /**
     * Returns the claimed-coupon identifier to send with an order for the given
     * tier, or 0 when there is none or the coupon does not apply to the tier.
     */
    public long orderIdFor(VipTier tier) {
        // Needs both a claimed id and an applicable tier. With claimedId 42 and tierId 0, any tier
        // gets 42; with tierId 3, tier 5 gets 0.
        return claimedId > 0L && applicableTo(tier) ? claimedId : 0L;
    }
}
