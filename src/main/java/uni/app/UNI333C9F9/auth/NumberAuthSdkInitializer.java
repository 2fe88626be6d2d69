package uni.app.UNI333C9F9.auth;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import uni.app.UNI333C9F9.privacy.PrivacyConsentCoordinator;

/**
 * Builds the number-auth SDK helper and keeps its protocol state in step with the login consent
 * box.
 */
final class NumberAuthSdkInitializer {
    private static final String TAG = "NumberAuthSdkInit";

    private NumberAuthSdkInitializer() {
    }

    /**
     * The scheme is handed to the SDK as it is. Returns null when the SDK cannot be set up.
     */
    static PhoneNumberAuthHelper initialize(Context context) {
        try {
            // No listener is passed here.
            PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.getInstance(context, null);
            helper.setAuthSDKInfo(BuildConfigProxy.scheme());
            return helper;
        } catch (RuntimeException exception) {
            Log.w(TAG, "号码认证 SDK 初始化失败: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Does nothing without an activity or a helper.
     */
    static void refreshPrivacyState(Activity activity, PhoneNumberAuthHelper helper) {
        if (activity == null || helper == null) {
            return;
        }
        // Follows the stored login consent, so a change made on screen reaches the SDK only once
        // it is stored.
        helper.setProtocolChecked(PrivacyConsentCoordinator.isLoginChecked(activity));
    }
}
