/*
 * Carries payment parameters parsed from JSON. Each string defaults to empty and orderId to 0 when
 * its key is missing or the object is null.
 */
package uni.app.UNI333C9F9.model;

import org.json.JSONObject;

import uni.app.UNI333C9F9.util.JsonValues;

public final class PaymentParams {
    public long orderId;
    public String payType = "";
    public String payload = "";
    public String appId = "";
    public String partnerId = "";
    public String prepayId = "";
    public String nonceStr = "";
    public String timestamp = "";
    public String packageValue = "";
    public String sign = "";

    public static PaymentParams fromJson(JSONObject o) {
        PaymentParams p = new PaymentParams();
        // A null input returns an instance with all defaults, never null. Missing data therefore
        // shows only in the field values, such as orderId being 0 or prepayId being empty.
        if (o == null) return p;
        p.payType = JsonValues.optString(o, "payType", "");
        p.orderId = o.optLong("orderId", 0L);
        p.payload = JsonValues.optString(o, "payload", "");
        p.appId = JsonValues.optString(o, "appId", "");
        p.partnerId = JsonValues.optString(o, "partnerId", "");
        p.prepayId = JsonValues.optString(o, "prepayId", "");
        p.nonceStr = JsonValues.optString(o, "nonceStr", "");
        p.timestamp = JsonValues.optString(o, "timestamp", "");
        p.packageValue = JsonValues.optString(o, "packageValue", "");
        p.sign = JsonValues.optString(o, "sign", "");
        return p;
    }
}
