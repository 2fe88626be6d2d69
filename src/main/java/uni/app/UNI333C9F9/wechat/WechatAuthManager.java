/*
 * Starts a WeChat login authorization request and keeps the caller's callback in one process-wide
 * slot until complete hands it a result, so only one login can be pending at a time. The entry
 * activity that receives the SDK response calls complete. If the request cannot be sent or throws,
 * complete is called at once.
 */
package uni.app.UNI333C9F9.wechat;

import android.app.Activity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import uni.app.UNI333C9F9.BuildConfig;

public final class WechatAuthManager {
    private static final AtomicReference<Consumer<WechatAuthResult>> PENDING_CALLBACK = new AtomicReference<>();

    private WechatAuthManager() {
    }

    public static void requestLogin(Activity activity, Consumer<WechatAuthResult> callback) {
        // The callback is stored before sending, so a second call while one is pending gets an
        // immediate error and never replaces the first.
        if (!PENDING_CALLBACK.compareAndSet(null, callback)) {
            callback.accept(WechatAuthResult.error("微信登录正在进行，请稍候"));
            return;
        }

        try {
            IWXAPI api = WXAPIFactory.createWXAPI(activity, BuildConfig.WECHAT_APP_ID, true,
                    WechatSdkConfig.DIRECT_LAUNCH_MODE);
            api.registerApp(BuildConfig.WECHAT_APP_ID);

            SendAuth.Req request = new SendAuth.Req();
            request.scope = "snsapi_userinfo";
            request.state = "login";
            boolean sent = api.sendReq(request);
            if (!sent) {
                complete(WechatAuthResult.error("无法启动微信授权，请确认已安装微信"));
            }
        } catch (RuntimeException exception) {
            // A null message makes the result use its default failure text.
            complete(WechatAuthResult.error(null));
        }
    }

    /**
     * Takes and clears the pending callback in one atomic step, so each request is answered at
     * most once; later calls with nothing pending do nothing.
     */
    public static void complete(WechatAuthResult result) {
        Consumer<WechatAuthResult> callback = PENDING_CALLBACK.getAndSet(null);
        if (callback != null) {
            callback.accept(result);
        }
    }
}
