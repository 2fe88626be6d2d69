/*
 * Launches a WeChat payment from server-supplied parameters and routes the eventual result back to
 * a single pending callback. pay stores the callback, builds a PayReq and sends it; the entry
 * activities later call complete with the SDK's response. Only one payment can be pending at a
 * time. The slot is cleared when complete runs, or when releasePendingCallback empties it without
 * notifying the stored callback.
 */
package uni.app.UNI333C9F9.wechat;

import android.app.Activity;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import uni.app.UNI333C9F9.BuildConfig;
import uni.app.UNI333C9F9.model.PaymentParams;

public final class WechatPayManager {
    private static final String TAG = "WechatPayManager";
    private static final AtomicReference<Consumer<WechatPayResult>> PENDING = new AtomicReference<>();

    private WechatPayManager() {
    }

    public static void pay(Activity activity, PaymentParams paymentParams, Consumer<WechatPayResult> callback) {
        // Claiming the slot first means a second payment started while one is pending is rejected
        // through its own callback, leaving the first untouched.
        if (!PENDING.compareAndSet(null, callback)) {
            callback.accept(WechatPayResult.error("微信支付正在进行，请稍候"));
            return;
        }

        String appId = BuildConfig.WECHAT_APP_ID;
        try {
            IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true,
                    WechatSdkConfig.DIRECT_LAUNCH_MODE);
            api.registerApp(appId);
            PayReq request = new PayReq();
            // The request's appId comes from the payment parameters, while the API is registered
            // with the build's app ID.
            request.appId = paymentParams.appId;
            request.partnerId = paymentParams.partnerId;
            request.prepayId = paymentParams.prepayId;
            request.nonceStr = paymentParams.nonceStr;
            request.timeStamp = paymentParams.timestamp;
            request.packageValue = paymentParams.packageValue;
            request.sign = paymentParams.sign;
            boolean sent = api.sendReq(request);
            Log.i(TAG, "sendReq result=" + sent + ", package="
                    + activity.getPackageName());
            // If sending fails, the pending callback gets an error at once instead of waiting for
            // a response.
            if (!sent) {
                complete(WechatPayResult.error("无法启动微信支付"));
            }
        } catch (RuntimeException exception) {
            Log.e(TAG, "sendReq exception=" + exception.getClass().getSimpleName());
            complete(WechatPayResult.error("无法启动微信支付"));
        }
    }

    /**
     * getAndSet lets each pending callback receive at most one result, even when several entry
     * points report one.
     */
    public static void complete(WechatPayResult result) {
        Consumer<WechatPayResult> callback = PENDING.getAndSet(null);
        if (callback != null) {
            callback.accept(result);
        }
    }

    public static void releasePendingCallback() {
        PENDING.set(null);
    }
}
