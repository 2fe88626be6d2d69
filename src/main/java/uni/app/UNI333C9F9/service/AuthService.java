/*
 * Wraps the authentication endpoints (SMS code request, login by SMS code, by one-click phone
 * token or by WeChat code, logout and account deletion) as synchronous JSON calls through
 * ApiClient. Each login method validates its input, builds a JSON body and adds an attribution
 * object from buildAttributionSafely, so a failure while gathering attribution never stops a
 * login. What attribution holds depends on the privacy consent flag in App and on whether a
 * Context was supplied. Bad input and JSON build errors reach the caller as AppException.
 */
package uni.app.UNI333C9F9.service;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uni.app.UNI333C9F9.App;
import uni.app.UNI333C9F9.api.ApiClient;
import uni.app.UNI333C9F9.exception.AppException;
import uni.app.UNI333C9F9.privacy.DeviceIdProvider;

public class AuthService {

    private final ApiClient api;
    /**
     * Holds the application context, so a shorter-lived Context passed in is not kept alive. It is
     * null with the one-argument constructor, and attribution then carries no Android ID, OAID or
     * build fields.
     */
    private final Context context;

    public AuthService(ApiClient api) {
        this(api, null);
    }

    public AuthService(ApiClient api, Context context) {
        this.api = api;
        this.context = context == null ? null : context.getApplicationContext();
    }

    public JSONObject sendCode(String phone) {
        // matches() tests the whole string, so only exactly 11 ASCII digits pass. A value such as
        // "+8613800000000" or one with spaces is rejected before any network call.
        if (phone == null || !phone.matches("\\d{11}")) {
            throw new AppException("请输入正确的手机号");
        }

        JSONObject body = new JSONObject();
        try {
            body.put("phone", phone);
        } catch (JSONException e) {
            throw new AppException("参数构建失败", e);
        }
        return api.postJsonSync("/api/app/auth/send-code", body);
    }

    public JSONObject loginByCode(String phone, String code) {
        if (phone == null || !phone.matches("\\d{11}")) {
            throw new AppException("请输入正确的手机号");
        }
        if (code == null || code.isEmpty()) {
            throw new AppException("请输入验证码");
        }

        JSONObject body = new JSONObject();
        try {
            body.put("phone", phone);
            body.put("code", code);
            // Uses the safe builder, so an attribution failure still sends a login request with at
            // least a minimal attribution object.
            body.put("attribution", buildAttributionSafely());
        } catch (JSONException e) {
            throw new AppException("参数构建失败", e);
        }
        return api.postJsonSync("/api/app/auth/login-by-code", body);
    }

    public JSONObject loginByPhoneToken(String accessToken) {
        JSONObject body = buildOneClickLoginBody(accessToken);
        try {
            body.put("attribution", buildAttributionSafely());
        } catch (JSONException e) {
            throw new AppException("参数构建失败", e);
        }
        return api.postJsonSync("/api/app/auth/login-by-phone", body);
    }

    /**
     * Rejects null and whitespace-only tokens, but a token with leading or trailing spaces is sent
     * unchanged because only the check trims.
     */
    static JSONObject buildOneClickLoginBody(String accessToken) {
        if (accessToken == null || accessToken.trim().isEmpty()) {
            throw new AppException("一键登录凭证不能为空");
        }

        JSONObject body = new JSONObject();
        try {
            body.put("accessToken", accessToken);
        } catch (JSONException e) {
            throw new AppException("参数构建失败", e);
        }
        return body;
    }

    public JSONObject loginByWechat(String code) {
        // Blank codes are rejected like this, but a non-blank code is stored untrimmed.
        if (code == null || code.trim().isEmpty()) {
            throw new AppException("微信授权失败，请重试");
        }

        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
            body.put("attribution", buildAttributionSafely());
        } catch (JSONException e) {
            throw new AppException("参数构建失败", e);
        }
        return api.postJsonSync("/api/app/auth/wechat-login", body);
    }

    public void logout() {
        // Posts an empty object and ignores the response, so only an exception from ApiClient
        // signals failure.
        api.postJsonSync("/api/app/auth/logout", new JSONObject());
    }

    public void deleteAccount() {
        api.deleteJsonSync("/api/app/auth/account");
    }

    private JSONObject buildAttribution() {
        JSONObject attribution = new JSONObject();
        JSONObject rawJson = new JSONObject();
        try {
            // Without consent it returns before touching Settings, DeviceIdProvider or Build, and
            // sends only rawJson with privacyConsent false.
            if (!App.isPrivacyConsentGranted()) {
                rawJson.put("source", "mainapp");
                rawJson.put("privacyConsent", false);
                attribution.put("rawJson", rawJson);
                return attribution;
            }
            if (context != null) {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (androidId != null && !androidId.trim().isEmpty()) {
                    androidId = androidId.trim();
                    attribution.put("androidId", androidId);
                    // The Android ID is sent both raw and as MD5. Only the MD5 of the OAID below
                    // is sent, never its raw value.
                    attribution.put("androidIdMd5", md5(androidId));
                }

                String oaid = DeviceIdProvider.getOaid(3000L);
                if (oaid != null && !oaid.isEmpty()) {
                    attribution.put("oaidMd5", md5(oaid));
                }

                rawJson.put("deviceManufacturer", Build.MANUFACTURER);
                rawJson.put("deviceModel", Build.MODEL);
                rawJson.put("androidSdk", Build.VERSION.SDK_INT);
            }

            // The property defaults to "", so a missing user agent adds neither key. The user
            // agent is copied into both the top level and rawJson.
            String userAgent = System.getProperty("http.agent", "");
            if (userAgent != null && !userAgent.trim().isEmpty()) {
                attribution.put("userAgent", userAgent);
                rawJson.put("userAgent", userAgent);
            }

            // These two keys are written on every consent path, with or without a context, so the
            // server can always read source and consent.
            rawJson.put("source", "mainapp");
            rawJson.put("privacyConsent", true);
            attribution.put("rawJson", rawJson);
            return attribution;
        } catch (JSONException e) {
            throw new AppException("归因参数构建失败", e);
        }
    }

    /**
     * Catches Throwable, which covers AppException from md5 or JSON, as well as any runtime error
     * from DeviceIdProvider. It logs the error and returns a minimal object with the consent flag
     * read again. If even that object cannot be built, an empty object is returned.
     */
    private JSONObject buildAttributionSafely() {
        try {
            return buildAttribution();
        } catch (Throwable e) {
            Log.w("AuthService", "归因参数构建失败，继续登录", e);
            JSONObject attribution = new JSONObject();
            try {
                JSONObject rawJson = new JSONObject();
                rawJson.put("source", "mainapp");
                rawJson.put("privacyConsent", App.isPrivacyConsentGranted());
                attribution.put("rawJson", rawJson);
            } catch (JSONException fallbackError) {
                Log.w("AuthService", "归因降级参数构建失败，继续登录", fallbackError);
            }
            return attribution;
        }
    }

    /**
     * Blank input and the literal text "null" in any case give "" instead of a hash. Other input
     * is UTF-8 encoded into a 16-byte digest and written as 32 lowercase hex characters. The &
     * 0xff keeps a byte of -1 as "ff" rather than a sign-extended value, and %02x pads a byte of
     * 10 to "0a".
     */
    private static String md5(String value) {
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim())) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(32);
            for (byte item : bytes) {
                out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return out.toString();
        } catch (Exception e) {
            throw new AppException("设备标识处理失败", e);
        }
    }
}
