package uni.app.UNI333C9F9.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uni.app.UNI333C9F9.api.ApiClient;
import uni.app.UNI333C9F9.exception.AppException;
import uni.app.UNI333C9F9.model.PaymentParams;
import uni.app.UNI333C9F9.model.VipCoupon;
import uni.app.UNI333C9F9.model.VipOrder;
import uni.app.UNI333C9F9.model.VipStatus;
import uni.app.UNI333C9F9.model.VipTier;

/**
 * Wraps the VIP endpoints: status, tiers, coupons and orders. Every call blocks.
 */
public class VipService {

    private final ApiClient api;

    public VipService(ApiClient api) {
        this.api = api;
    }

    /** Ids of the claimed coupons and the coupon configs they came from, paired by index. */
    public static final class CouponClaimResult {
        public final List<Long> ids = new ArrayList<>();
        public final List<Long> couponConfigIds = new ArrayList<>();
    }

    public VipStatus getStatus() {
        return VipStatus.fromJson(api.getJsonSync("/api/app/vip/status"));
    }

    public List<VipTier> getTiers() {
        JSONArray items = api.getJsonSync("/api/app/vip/tiers").optJSONArray("items");
        List<VipTier> tiers = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) tiers.add(VipTier.fromJson(item));
        }
        return tiers;
    }

    /** Coupons of every page and trigger. */
    public List<VipCoupon> getAvailableCoupons() {
        return getAvailableCoupons(null, null);
    }

    /** A null page or trigger is left out of the query and so matches all. */
    public List<VipCoupon> getAvailableCoupons(String page, String trigger) {
        String url = "/api/app/vip/coupons/available";
        String query = "";
        if (page != null) query += "&page=" + encode(page);
        if (trigger != null) query += "&trigger=" + encode(trigger);
        if (!query.isEmpty()) url += "?" + query.substring(1);
        return coupons(api.getJsonSync(url));
    }

    public List<VipCoupon> getMyCoupons() {
        return coupons(api.getJsonSync("/api/app/vip/coupons/mine"));
    }

    public CouponClaimResult claimAllCoupons(String page, String trigger) {
        JSONObject body = new JSONObject();
        try {
            body.put("page", page);
            body.put("trigger", trigger);
        } catch (JSONException e) {
            throw new AppException("参数构建失败", e);
        }
        JSONObject data = api.postJsonSync("/api/app/vip/coupons/claim-all", body);
        CouponClaimResult result = new CouponClaimResult();
        readIds(data.optJSONArray("ids"), result.ids);
        readIds(data.optJSONArray("couponConfigIds"), result.couponConfigIds);
        return result;
    }

    /** A couponId of 0 orders without a coupon. */
    public VipOrder createOrder(long tierId, String payChannel, long couponId) {
        JSONObject body = new JSONObject();
        try {
            body.put("tierId", tierId);
            body.put("payChannel", payChannel);
            if (couponId > 0L) body.put("couponId", couponId);
        } catch (JSONException e) {
            throw new AppException("参数构建失败", e);
        }
        return VipOrder.fromJson(api.postJsonSync("/api/app/vip/orders", body));
    }

    public PaymentParams payOrder(long orderId) {
        return PaymentParams.fromJson(
                api.postJsonSync("/api/app/vip/orders/" + orderId + "/pay", new JSONObject()));
    }

    public void cancelOrder(long orderId) {
        api.postJsonSync("/api/app/vip/orders/" + orderId + "/cancel", new JSONObject());
    }

    /** Asks the server to check the order with WeChat Pay; one call, the caller polls. */
    public VipOrder syncWechatPayment(long orderId) {
        return VipOrder.fromJson(
                api.postJsonSync("/api/app/vip/orders/" + orderId + "/sync", new JSONObject()));
    }

    /** Groups by coupon.page, keeping list order; null lists and null coupons are skipped. */
    public static Map<String, List<VipCoupon>> groupByPage(List<VipCoupon> coupons) {
        Map<String, List<VipCoupon>> grouped = new LinkedHashMap<>();
        if (coupons == null) return grouped;
        for (VipCoupon coupon : coupons) {
            if (coupon == null) continue;
            String page = coupon.page == null ? "" : coupon.page;
            List<VipCoupon> list = grouped.get(page);
            if (list == null) {
                list = new ArrayList<>();
                grouped.put(page, list);
            }
            list.add(coupon);
        }
        return grouped;
    }

    /** The first unclaimed, unused coupon for the trigger, or null. */
    public static VipCoupon pickCoupon(List<VipCoupon> coupons, String trigger) {
        if (coupons == null || trigger == null) return null;
        for (VipCoupon coupon : coupons) {
            if (coupon != null && !coupon.claimed && coupon.status == VipCoupon.STATUS_UNUSED
                    && trigger.equals(coupon.action)) {
                return coupon;
            }
        }
        return null;
    }

    private static List<VipCoupon> coupons(JSONObject data) {
        JSONArray items = data.optJSONArray("items");
        List<VipCoupon> coupons = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) coupons.add(VipCoupon.fromJson(item));
        }
        return coupons;
    }

    private static void readIds(JSONArray array, List<Long> out) {
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(array.optLong(i));
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            return value;
        }
    }
}
