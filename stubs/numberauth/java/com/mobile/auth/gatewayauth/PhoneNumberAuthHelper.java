// Stand-in for the carrier number-auth SDK (com.mobile.auth.gatewayauth), a sign-in service that is
// not rebuilt here: only the members the app calls. It answers as a device whose carrier offers
// one-click login, and LoginAuthActivity plays the SDK's own login page.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * One helper per process. It needs the app's secret before it answers as available; every token
 * it hands out is new.
 */
public class PhoneNumberAuthHelper {
    private static final String VENDOR = "stand-in";
    private static PhoneNumberAuthHelper instance;

    private volatile TokenResultListener listener;
    private volatile String secret = "";
    private volatile boolean protocolChecked;
    private volatile WeakReference<Activity> page = new WeakReference<>(null);

    private PhoneNumberAuthHelper() {
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    static synchronized PhoneNumberAuthHelper current() {
        return instance;
    }

    public void setAuthSDKInfo(String secret) {
        this.secret = secret == null ? "" : secret;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public void setProtocolChecked(boolean checked) {
        protocolChecked = checked;
    }

    boolean isProtocolChecked() {
        return protocolChecked;
    }

    public void checkEnvAvailable(int type) {
        TokenResultListener target = listener;
        if (target == null) {
            return;
        }
        if (secret.isEmpty()) {
            target.onTokenFailed("{\"code\":\"env_unavailable\",\"msg\":\"未设置密钥\"}");
        } else {
            target.onTokenSuccess("{\"code\":\"env_available\",\"msg\":\"可以使用一键登录\"}");
        }
    }

    public void accelerateLoginPage(int timeout, PreLoginResultListener preLoginListener) {
        if (secret.isEmpty()) {
            preLoginListener.onTokenFailed(VENDOR, "{\"code\":\"env_unavailable\",\"msg\":\"未设置密钥\"}");
        } else {
            preLoginListener.onTokenSuccess(VENDOR);
        }
    }

    /** Opens the login page; it answers page-shown, then a token or a cancel. */
    public void getLoginToken(Context context, int timeout) {
        Intent intent = new Intent(context, LoginAuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void quitLoginPage() {
        Activity shown = page.get();
        if (shown != null) {
            shown.finish();
        }
    }

    void pageShown(Activity activity) {
        page = new WeakReference<>(activity);
        answer(true, "{\"code\":\"600001\",\"msg\":\"授权页已显示\"}");
    }

    void tokenIssued() {
        answer(true, "{\"code\":\"600000\",\"token\":\"" + UUID.randomUUID() + "\"}");
    }

    void cancelled() {
        answer(false, "{\"code\":\"700000\",\"msg\":\"用户取消登录\"}");
    }

    private void answer(boolean success, String json) {
        TokenResultListener target = listener;
        if (target == null) {
            return;
        }
        if (success) {
            target.onTokenSuccess(json);
        } else {
            target.onTokenFailed(json);
        }
    }
}
