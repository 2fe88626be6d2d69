/*
 * Receives WeChat SDK callbacks delivered by intent, sends payment responses to WechatPayManager
 * and login responses to WechatAuthManager, then closes itself. onCreate and onNewIntent both pass
 * the intent to the registered API, which calls back onReq or onResp on this activity. When the
 * intent cannot be handled, both pending flows are failed, because the activity cannot tell which
 * one was waiting; completing a flow with nothing pending does nothing. The responseHandled flag
 * keeps one instance from answering the login callback more than once.
 */
package uni.app.UNI333C9F9.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import uni.app.UNI333C9F9.BuildConfig;
import uni.app.UNI333C9F9.wechat.WechatAuthManager;
import uni.app.UNI333C9F9.wechat.WechatAuthResult;
import uni.app.UNI333C9F9.wechat.WechatPayManager;
import uni.app.UNI333C9F9.wechat.WechatPayResult;
import uni.app.UNI333C9F9.wechat.WechatSdkConfig;

public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    /**
     * Created in onCreate and reused by onNewIntent for later deliveries.
     */
    private IWXAPI api;
    /**
     * Set by deliverAndFinish so that repeated intents to this instance cannot report a second
     * login result.
     */
    private boolean responseHandled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate action=" + getIntent().getAction());
        try {
            api = WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, true,
                    WechatSdkConfig.DIRECT_LAUNCH_MODE);
            api.registerApp(BuildConfig.WECHAT_APP_ID);
            handleSdkIntent(getIntent());
        } catch (RuntimeException exception) {
            // If setting up the API throws, it is unknown which flow was waiting, so both get an
            // error; the login error also closes the activity.
            WechatPayManager.complete(WechatPayResult.error("无法处理微信支付结果"));
            deliverAndFinish(WechatAuthResult.error(null));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest SDK delivery.
        setIntent(intent);
        Log.i(TAG, "onNewIntent action=" + intent.getAction());
        handleSdkIntent(intent);
    }

    private void handleSdkIntent(Intent intent) {
        try {
            boolean handled = api.handleIntent(intent, this);
            Log.i(TAG, "handleIntent result=" + handled);
            // A false return means the API did not accept the intent, so the waiting callers are
            // failed here rather than left pending.
            if (!handled) {
                WechatPayManager.complete(WechatPayResult.error("无法处理微信支付结果"));
                deliverAndFinish(WechatAuthResult.error(null));
            }
        } catch (RuntimeException exception) {
            Log.e(TAG, "handleIntent exception=" + exception.getClass().getSimpleName());
            WechatPayManager.complete(WechatPayResult.error("无法处理微信支付结果"));
            deliverAndFinish(WechatAuthResult.error(null));
        }
    }

    @Override
    public void onReq(BaseReq request) {
        // 不处理微信发起的请求，直接关闭
        finish();
    }

    @Override
    public void onResp(BaseResp response) {
        Log.i(TAG,
                "onResp type=" + response.getType() + ", errCode=" + response.errCode);
        // Payment responses are matched by both class and command type. ERR_OK maps to success,
        // ERR_USER_CANCEL to cancelled, and any other code to an error carrying errStr.
        if (response instanceof PayResp
                && response.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (response.errCode == BaseResp.ErrCode.ERR_OK) {
                WechatPayManager.complete(WechatPayResult.success());
            } else if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                WechatPayManager.complete(WechatPayResult.cancelled());
            } else {
                WechatPayManager.complete(WechatPayResult.error(response.errStr));
            }
            // The payment branch closes the activity directly and leaves the login flag unchanged.
            finish();
            return;
        }
        if (response instanceof SendAuth.Resp
                && response.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp authResponse = (SendAuth.Resp) response;
            if (authResponse.errCode == BaseResp.ErrCode.ERR_OK) {
                // WechatAuthResult.success turns a blank code into a failure.
                deliverAndFinish(WechatAuthResult.success(authResponse.code));
            } else if (authResponse.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                deliverAndFinish(WechatAuthResult.cancelled());
            } else {
                deliverAndFinish(WechatAuthResult.error(authResponse.errStr));
            }
            return;
        }
        // Any other response type counts as a failed login.
        deliverAndFinish(WechatAuthResult.error(null));
    }

    /**
     * The finally block closes the activity even if the login callback throws.
     */
    private void deliverAndFinish(WechatAuthResult result) {
        try {
            if (!responseHandled) {
                responseHandled = true;
                WechatAuthManager.complete(result);
            }
        } finally {
            finish();
        }
    }
}
