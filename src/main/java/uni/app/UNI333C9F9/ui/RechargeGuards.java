package uni.app.UNI333C9F9.ui;

import android.text.TextUtils;

import uni.app.UNI333C9F9.model.PaymentParams;
import uni.app.UNI333C9F9.model.VipOrder;
import uni.app.UNI333C9F9.model.VipTier;

/**
 * Checks run before each payment step. Unknown pay types pass, so the caller can refuse them
 * itself.
 */
public final class RechargeGuards {
    private RechargeGuards() {
    }

    public static boolean isUsableTier(VipTier tier) {
        return tier != null && tier.id > 0L;
    }

    public static boolean isUsableOrder(VipOrder order) {
        return order != null && order.id > 0L;
    }

    /** Alipay needs its order string; WeChat needs every field of its PayReq. */
    public static boolean isUsablePaymentParams(PaymentParams params) {
        if (params == null || TextUtils.isEmpty(params.payType)) return false;
        if ("alipay".equals(params.payType)) return !TextUtils.isEmpty(params.payload);
        if ("wechat".equals(params.payType)) {
            return !TextUtils.isEmpty(params.appId)
                    && !TextUtils.isEmpty(params.partnerId)
                    && !TextUtils.isEmpty(params.prepayId)
                    && !TextUtils.isEmpty(params.nonceStr)
                    && !TextUtils.isEmpty(params.timestamp)
                    && !TextUtils.isEmpty(params.packageValue)
                    && !TextUtils.isEmpty(params.sign);
        }
        return true;
    }
}
