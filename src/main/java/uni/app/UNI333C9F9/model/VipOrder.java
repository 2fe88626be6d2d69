/*
 * Parses a membership order from JSON, with zero or empty defaults for missing keys.
 */
package uni.app.UNI333C9F9.model;

import org.json.JSONObject;

import uni.app.UNI333C9F9.util.JsonValues;

public class VipOrder {
    public long id;
    public double amount, couponDiscount, payAmount;
    public String status = "";
    public String paymentSyncState = "";

    public static VipOrder fromJson(JSONObject o) {
        VipOrder r = new VipOrder();
        if (o == null) return r;
        r.id = o.optLong("id", 0L);
        r.amount = o.optDouble("amount", 0.0);
        r.status = JsonValues.optString(o, "status", "");
        r.couponDiscount = o.optDouble("couponDiscount", 0.0);
        // The default is the amount parsed just above, so amount must be read first. Without the
        // key, an order with amount 30.0 gets payAmount 30.0.
        r.payAmount = o.optDouble("payAmount", r.amount);
        r.paymentSyncState = JsonValues.optString(o, "paymentSyncState", "");
        return r;
    }
}
