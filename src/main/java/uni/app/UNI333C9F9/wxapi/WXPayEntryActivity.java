/*
 * Receives WeChat payment callbacks by intent, reports them to WechatPayManager, then closes
 * itself. Both onCreate and onNewIntent hand the intent to the registered API, which calls back
 * onReq or onResp on this activity. When setup fails, or the intent is not accepted or throws, the
 * pending payment gets an error result.
 */
package uni.app.UNI333C9F9.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import uni.app.UNI333C9F9.BuildConfig;
import uni.app.UNI333C9F9.wechat.WechatPayManager;
import uni.app.UNI333C9F9.wechat.WechatPayResult;
import uni.app.UNI333C9F9.wechat.WechatSdkConfig;

public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXPayEntryActivity";

    /**
     * Set in onCreate and reused by onNewIntent for later deliveries.
     */
    private IWXAPI api;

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
            // When setup throws, the pending payment is given an error instead of a result from
            // WeChat.
            Log.e(TAG, "onCreate exception=" + exception.getClass().getSimpleName());
            WechatPayManager.complete(WechatPayResult.error("无法处理微信支付结果"));
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest delivery.
        setIntent(intent);
        Log.i(TAG, "onNewIntent action=" + intent.getAction());
        handleSdkIntent(intent);
    }

    private void handleSdkIntent(Intent intent) {
        try {
            boolean handled = api.handleIntent(intent, this);
            Log.i(TAG, "handleIntent result=" + handled);
            // An intent the API does not accept fails the pending payment; if none is pending,
            // complete does nothing.
            if (!handled) {
                WechatPayManager.complete(WechatPayResult.error("无法处理微信支付结果"));
                finish();
            }
        } catch (RuntimeException exception) {
            Log.e(TAG, "handleIntent exception=" + exception.getClass().getSimpleName());
            WechatPayManager.complete(WechatPayResult.error("无法处理微信支付结果"));
            finish();
        }
    }

    @Override
    public void onReq(BaseReq request) {
        // 支付结果页仅负责处理微信回调
        finish();
    }

    @Override
    public void onResp(BaseResp response) {
        Log.i(TAG, "onResp type=" + response.getType() + ", errCode=" + response.errCode);
        if (response instanceof PayResp
                && response.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // ERR_OK maps to success, ERR_USER_CANCEL to cancelled, and any other code to an error
            // carrying errStr.
            if (response.errCode == BaseResp.ErrCode.ERR_OK) {
                WechatPayManager.complete(WechatPayResult.success());
            } else if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                WechatPayManager.complete(WechatPayResult.cancelled());
            } else {
                WechatPayManager.complete(WechatPayResult.error(response.errStr));
            }
        } else {
            // A response that is not a payment still clears the pending payment, with a generic
            // error.
            WechatPayManager.complete(WechatPayResult.error("无法处理微信支付结果"));
        }
        // Closes the activity for every response, whatever its type.
        finish();
    }
}
