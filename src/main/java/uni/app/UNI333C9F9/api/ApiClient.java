/*
 * Sends synchronous HTTP requests through one shared OkHttp client and unwraps a JSON envelope
 * into its data object. Each public call resolves the path to a full URL, adds the bearer token
 * and, with privacy consent, device headers, then runs executeForData. That method checks the
 * envelope code, and on HTTP 401 it refreshes tokens once under a global lock and retries. Token
 * and user state live in GlobalAppState, which a successful refresh writes and a failed one
 * clears. Failures leave the public methods as AppException, and calls block the calling thread.
 */
package uni.app.UNI333C9F9.api;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import uni.app.UNI333C9F9.App;
import uni.app.UNI333C9F9.exception.AppException;
import uni.app.UNI333C9F9.model.UserInfo;
import uni.app.UNI333C9F9.privacy.DeviceIdProvider;
import uni.app.UNI333C9F9.state.GlobalAppState;
import uni.app.UNI333C9F9.util.JsonValues;

/**
 * 单例 ApiClient，基于 OkHttp。
 * 自动附加 Token、401 自动刷新、device_id 头。
 */
public final class ApiClient {

    private static final String TAG = "ApiClient";
    /**
     * Lazily created singleton; volatile makes the double-checked locking in getInstance publish a
     * fully built instance.
     */
    private static volatile ApiClient INSTANCE;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** 刷新 Token 互斥锁——保证同一时刻只有一个请求在刷新 */
    private static final Object REFRESH_LOCK = new Object();

    private final OkHttpClient httpClient;

    public static ApiClient getInstance() {
        if (INSTANCE == null) {
            synchronized (ApiClient.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ApiClient();
                }
            }
        }
        return INSTANCE;
    }

    private ApiClient() {
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .build();
    }

    /**
     * Raw access to the shared client: requests sent this way get no auth header, device headers,
     * 401 refresh or envelope parsing.
     */
    public Call newCall(Request request) {
        return httpClient.newCall(request);
    }

    /** GET 请求，返回 data 字段（自动处理 401 刷新） */
    public JSONObject getJsonSync(String path) {
        try {
            Request.Builder builder = new Request.Builder()
                    .url(resolveUrl(path))
                    .get();
            applyAuth(builder);
            return executeForData(builder.build());
        } catch (Exception e) {
            throw toAppException(e);
        }
    }

    /** POST JSON，返回 data 字段（自动处理 401 刷新） */
    public JSONObject postJsonSync(String path, JSONObject payload) {
        try {
            String url = resolveUrl(path);
            Log.d(TAG, "POST 开始: " + url);
            RequestBody body = RequestBody.create(payload.toString(), JSON);
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .post(body);
            applyAuth(builder);
            JSONObject result = executeForData(builder.build());
            Log.d(TAG, "POST 成功: " + url);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "POST 失败: " + resolveUrl(path) + ", " + e.getMessage());
            throw toAppException(e);
        }
    }

    /** DELETE 请求，返回 data 字段（自动处理 401 刷新） */
    public JSONObject deleteJsonSync(String path) {
        try {
            Request.Builder builder = new Request.Builder()
                    .url(resolveUrl(path))
                    .delete();
            applyAuth(builder);
            return executeForData(builder.build());
        } catch (Exception e) {
            throw toAppException(e);
        }
    }

    // ── 内部方法 ─────────────────────────────────────────────────────────

    /** 将网络层异常转为统一格式的应用异常，区分认证过期和一般错误。 */
    private static AppException toAppException(Exception e) {
        // Exceptions without a message get a generic network-error text, so the AppException
        // message is never null or empty.
        String message = e.getMessage();
        if (message == null || message.isEmpty()) {
            message = "网络异常，请稍后重试";
        }
        // The flag depends only on type and text: any ApiException whose message is exactly
        // AUTH_EXPIRED sets it.
        boolean authExpired = e instanceof ApiException
                && "AUTH_EXPIRED".equals(message);
        return new AppException(message, e, authExpired);
    }

    /**
     * Prefers the message field of an error body, e.g. {"message":"bad input"} gives bad input; a
     * null, empty or non-JSON body, or one without a non-empty message, gives the status fallback
     * such as 服务器错误: 500.
     */
    static String errorMessageFromBody(String body, int statusCode) {
        if (body != null && !body.isEmpty()) {
            try {
                String message = JsonValues.optString(new JSONObject(body), "message", "");
                if (!message.isEmpty()) {
                    return message;
                }
            } catch (Exception ignored) {
            }
        }
        return "服务器错误: " + statusCode;
    }

    private JSONObject executeForData(Request request) throws IOException, ApiException {
        return executeForData(request, true);
    }

    private JSONObject executeForData(Request request, boolean allowRefresh)
            throws IOException, ApiException {
        // Try-with-resources closes each response, including the original 401 response once the
        // retry returns or throws.
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                JSONObject json = new JSONObject(response.body().string());
                // A missing code reads as -1 and fails; both 0 and 200 count as success here,
                // unlike the refresh call, which needs 200.
                int code = json.optInt("code", -1);
                if (code != 0 && code != 200) {
                    throw new ApiException(JsonValues.optString(json, "message", "接口返回错误"));
                }
                // data is normalised to an object: an object passes through, an array [a, b]
                // becomes {"items": [a, b]}, and anything else, including absence or JSON null,
                // becomes {}.
                Object data = json.opt("data");
                if (data instanceof JSONObject) {
                    return (JSONObject) data;
                }
                if (data instanceof JSONArray) {
                    JSONObject arrayData = new JSONObject();
                    arrayData.put("items", data);
                    return arrayData;
                }
                return new JSONObject();
            }

            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Token 过期，尝试刷新
                if (allowRefresh && tryRefreshToken()) {
                    Request.Builder retryBuilder = request.newBuilder();
                    // The copied request keeps its original headers; header() replaces
                    // Authorization with the refreshed token, and device headers are set again.
                    applyAuth(retryBuilder);
                    return executeForData(retryBuilder.build(), false);
                }
                // 刷新失败 → 清除状态，通知调用方需要重新登录
                GlobalAppState.get().clearUser();
                throw new ApiException("AUTH_EXPIRED");
            }

            // Also reached for a 2xx reply without a body, which yields e.g. 服务器错误: 200.
            String errorBody = response.body() == null ? null : response.body().string();
            throw new ApiException(errorMessageFromBody(errorBody, response.code()));
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage() != null ? e.getMessage() : "接口解析失败");
        }
    }

    /** 刷新 Token：用同步锁保证同一时间只有一个线程在刷新。 */
    private boolean tryRefreshToken() {
        // Concurrent 401s refresh one after another, each holding this lock for a full network
        // round trip.
        synchronized (REFRESH_LOCK) {
            return tryRefreshTokenLocked();
        }
    }

    private boolean tryRefreshTokenLocked() {
        String refreshToken = GlobalAppState.get().getRefreshToken();
        // Without a stored refresh token there is nothing to send, so the caller goes straight to
        // clearing the user.
        if (refreshToken == null || refreshToken.isEmpty()) return false;
        try {
            JSONObject payload = new JSONObject();
            payload.put("refreshToken", refreshToken);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(resolveUrl("/api/app/auth/refresh"))
                    .post(RequestBody.create(payload.toString(), JSON));
            // Only device headers: the expired access token is not attached to the refresh call.
            applyDeviceId(requestBuilder);
            try (Response refreshResp = httpClient.newCall(requestBuilder.build()).execute()) {
                if (refreshResp.isSuccessful() && refreshResp.body() != null) {
                    JSONObject json = new JSONObject(refreshResp.body().string());
                    if (json.optInt("code", -1) == 200) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            // Missing token fields are saved as empty strings rather than keeping
                            // the old values.
                            GlobalAppState.get().saveTokens(
                                    JsonValues.optString(data, "accessToken", ""),
                                    JsonValues.optString(data, "refreshToken", ""));
                            // 更新用户信息
                            JSONObject userObj = data.optJSONObject("userInfo");
                            // User info is optional in the refresh reply; without it the current
                            // user stays as is.
                            if (userObj != null) {
                                GlobalAppState.get().setUser(UserInfo.fromJson(userObj));
                            }
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Any non-2xx reply, wrong code, missing data or exception ends here as a failed refresh.
        return false;
    }

    private void applyAuth(Request.Builder builder) {
        String accessToken = GlobalAppState.get().getAccessToken();
        // No header without a token, so anonymous calls still go out carrying only device headers.
        if (accessToken != null && !accessToken.isEmpty()) {
            builder.header("Authorization", "Bearer " + accessToken);
        }
        applyDeviceId(builder);
    }

    private void applyDeviceId(Request.Builder builder) {
        // Without privacy consent no device identifiers are read or sent.
        if (!App.isPrivacyConsentGranted()) {
            return;
        }
        try {
            String androidIdMd5 = DeviceIdProvider.getAndroidIdMd5();
            if (androidIdMd5 != null && !androidIdMd5.isEmpty()) {
                builder.header("android_id_md5", androidIdMd5);
            }

            String oaidMd5 = DeviceIdProvider.getOaidMd5(3000L);
            if (oaidMd5 != null && !oaidMd5.isEmpty()) {
                builder.header("oaid_md5", oaidMd5);
            }

            long userAttributionId = App.getUserAttributionId();
            // Zero or negative ids are treated as unset and omitted.
            if (userAttributionId > 0) {
                builder.header("user_attribution_id", String.valueOf(userAttributionId));
            }
            // Logs only whether each header was set, never the identifier values.
            Log.d(TAG, "attribution headers: android_id_md5=" + (androidIdMd5 != null && !androidIdMd5.isEmpty())
                    + ", oaid_md5=" + (oaidMd5 != null && !oaidMd5.isEmpty())
                    + ", user_attribution_id=" + (userAttributionId > 0));
        } catch (Throwable t) {
            // Attribution headers are best-effort. A device-identifier failure
            // must never block the business request itself.
            Log.w(TAG, "归因请求头构建失败，继续发送业务请求", t);
        }
    }

    /**
     * Maps a path to a full URL on the api.base.url origin. Absolute URLs pass through. "/api/x" goes to host + "/api/x".
     * "/user" and "user" both go to host + "/api/app/user".
     */
    private static String resolveUrl(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // The base is read from a system property on every call, so a change applies to later
        // requests; without it the built-in default host is used.
        String base = System.getProperty("api.base.url", "https://backend.example");
        if (path.startsWith("/api/")) {
            return base + path;
        }
        if (path.startsWith("/")) {
            return base + "/api/app" + path;
        }
        return base + "/api/app/" + path;
    }
}
