/*
 * Coordinates the app's login flows through one process-wide instance: phone code, WeChat and
 * one-click number auth each reach AuthService as background work run through
 * BaseViewModel.execute, and most of them first pass the consent step in App.requestLoginConsent.
 * A successful backend response goes to completeLogin, which stores the tokens and user in
 * GlobalAppState and publishes an auth event. It then chains the VIP status, available coupons and
 * user coupons fetches in that order before reporting success and finishing the activity with
 * RESULT_OK. Liveness checks on the activity and a generation counter drop callbacks that belong
 * to a finishing activity or to a superseded completion. Number auth state, prewarm and SDK page
 * control are delegated to a NumberAuthCoordinator.
 */
package uni.app.UNI333C9F9.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import uni.app.UNI333C9F9.App;
import uni.app.UNI333C9F9.LoginActivity;
import uni.app.UNI333C9F9.api.ApiClient;
import uni.app.UNI333C9F9.appstate.AppEvent;
import uni.app.UNI333C9F9.base.BaseViewModel;
import uni.app.UNI333C9F9.exception.AppException;
import uni.app.UNI333C9F9.model.UserInfo;
import uni.app.UNI333C9F9.model.VipCoupon;
import uni.app.UNI333C9F9.model.VipStatus;
import uni.app.UNI333C9F9.model.VipStatusStore;
import uni.app.UNI333C9F9.service.AuthService;
import uni.app.UNI333C9F9.service.VipService;
import uni.app.UNI333C9F9.state.GlobalAppState;
import uni.app.UNI333C9F9.util.JsonValues;
import uni.app.UNI333C9F9.wechat.WechatAuthManager;

/**
 * Callers get the shared implementation through create or processCoordinator; the nested
 * DefaultLoginCoordinator is the only implementation shown.
 */
public interface LoginCoordinator {

    /**
     * Receives the raw backend JSON from an AuthService call, before any token is committed;
     * LoginCompletion below receives the LoginResult after the commit and the VIP and coupon
     * fetches.
     */
    interface LoginCallback {
        void onSuccess(JSONObject data);

        void onFailure(AppException error);
    }

    interface LoginCompletion {
        void onSuccess(LoginResult result);

        void onFailure(AppException error);
    }

    /**
     * UI side of a login. If activity() returns null or a finishing or destroyed activity, the
     * host-based entry points return without calling back at all.
     */
    interface LoginHost {
        Activity activity();
        boolean isLoginConsentChecked();
        void persistLoginConsent();
        void renderLoading(boolean loading);
        void showError(AppException error);
    }

    /**
     * Returns the same singleton as processCoordinator, so every caller shares one SDK helper, one
     * generation counter and one number auth state.
     */
    static LoginCoordinator create() {
        return processCoordinator();
    }

    void initializeNumberAuth(Context context);
    void loginByCode(Activity activity, String phone, String code, LoginCallback callback);
    void sendCode(Activity activity, String phone, LoginCallback callback);
    void sendCode(LoginHost host, String phone, LoginCallback callback);
    void loginByPhoneToken(Activity activity, String token, LoginCallback callback);
    void loginByWechat(Activity activity, LoginCallback callback);
    boolean startNumberAuth(LoginHost host, NumberAuthCoordinator.AttemptCallback callback);
    void submitLogin(LoginMethod method, JSONObject data, LoginHost host, LoginCompletion completion);
    void handleSdkResult(NumberAuthResult result, LoginHost host, LoginCompletion completion);
    NumberAuthState numberAuthState();
    void openLogin(Activity activity, PendingActionStore.PendingMiniappAction action);
    void cancelNumberAuth();
    default boolean canOfferOneClick() {
        return numberAuthState() == NumberAuthState.AVAILABLE;
    }
    boolean startNumberAuth(Activity activity, PhoneNumberAuthHelper helper, boolean consentChecked,
                            NumberAuthCoordinator.AttemptCallback callback);
    /**
     * Passing a null helper makes the implementation fall back to the helper it created in
     * initializeNumberAuth.
     */
    default boolean startNumberAuth(Activity activity, boolean consentChecked,
                                    NumberAuthCoordinator.AttemptCallback callback) {
        return startNumberAuth(activity, null, consentChecked, callback);
    }
    void closeNumberAuth();
    void prewarmNumberAuth();
    void observePrewarm(Consumer<NumberAuthState> observer);
    void removePrewarmObserver(Consumer<NumberAuthState> observer);
    void requestConsent(LoginHost host, Runnable onConsented);

    /**
     * Request code that openLogin passes to startActivityForResult; an onActivityResult handler
     * must match on this value.
     */
    int REQUEST_LOGIN = 103;

    /**
     * Holder's INSTANCE is created when Holder is first initialized, which JVM class
     * initialization makes lazy and performed exactly once.
     */
    static LoginCoordinator processCoordinator() {
        return Holder.INSTANCE;
    }

    final class DefaultLoginCoordinator implements LoginCoordinator {
        private static final String TAG = "LoginCoordinator";
        /**
         * Null until initializeNumberAuth runs with a non-null context; volatile because service()
         * reads it from worker threads.
         */
        private volatile AuthService authService;
        private final VipService vipService = new VipService(ApiClient.getInstance());
        private final NumberAuthCoordinator numberAuth = new NumberAuthCoordinator();
        /**
         * Stays null until SDK initialization succeeds; prewarm and the SDK start pass it on even
         * while it is null.
         */
        private volatile PhoneNumberAuthHelper helper;
        // Bumped on each login completion; callbacks from older completions are ignored.
        private final AtomicLong completionGeneration = new AtomicLong();

        /**
         * Synchronized so a UI call and a lazy call from service() on a worker cannot build two
         * AuthService instances or initialize the SDK twice. The AuthService is created whenever a
         * context is given, even without privacy consent; the SDK needs a context, granted
         * consent, a non-empty scheme and no existing helper.
         */
        @Override
        public synchronized void initializeNumberAuth(Context context) {
            if (context != null && authService == null) {
                authService = new AuthService(ApiClient.getInstance(), context);
            }
            if (helper != null || context == null || !App.isPrivacyConsentGranted()
                    || BuildConfigProxy.scheme().isEmpty()) {
                return;
            }
            // The application context is passed so the SDK helper does not hold on to the calling
            // activity.
            helper = NumberAuthSdkInitializer.initialize(context.getApplicationContext());
            if (helper == null) {
                // A failed SDK init is recorded in the number auth coordinator, which
                // numberAuthState and canOfferOneClick read.
                numberAuth.markError();
            }
        }

        @Override
        public void loginByCode(Activity activity, String phone, String code, LoginCallback callback) {
            // service(activity) runs inside the Callable, so any lazy AuthService creation happens
            // on the worker, not the caller's thread.
            execute(activity, () -> service(activity).loginByCode(phone, code), callback);
        }

        @Override
        public void sendCode(Activity activity, String phone, LoginCallback callback) {
            execute(activity, () -> service(activity).sendCode(phone), callback);
        }

        /**
         * Same request as the Activity overload, but it waits for consent first and clears the
         * host's loading state before forwarding either outcome.
         */
        @Override
        public void sendCode(LoginHost host, String phone, LoginCallback callback) {
            Activity activity = host == null ? null : host.activity();
            if (activity == null || callback == null || !isActive(activity)) {
                return;
            }
            requestConsent(host, () -> {
                host.renderLoading(true);
                execute(activity, () -> service(activity).sendCode(phone), new LoginCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        host.renderLoading(false);
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onFailure(AppException error) {
                        host.renderLoading(false);
                        callback.onFailure(error);
                    }
                });
            });
        }

        @Override
        public void loginByPhoneToken(Activity activity, String token, LoginCallback callback) {
            execute(activity, () -> service(activity).loginByPhoneToken(token), callback);
        }

        /**
         * Opens the WeChat authorization flow. An SDK failure becomes an AppException carrying the
         * SDK message, and a success exchanges the returned code with the backend.
         */
        @Override
        public void loginByWechat(Activity activity, LoginCallback callback) {
            if (activity == null || callback == null || !isActive(activity)) {
                return;
            }
            WechatAuthManager.requestLogin(activity, result -> {
                // The WeChat result can arrive after the user has left the screen; it is then
                // dropped and the callback is never called.
                if (!isActive(activity)) {
                    return;
                }
                if (!result.isSuccess()) {
                    callback.onFailure(new AppException(result.getErrorMessage()));
                    return;
                }
                execute(activity, () -> service(activity).loginByWechat(result.getCode()), callback);
            });
        }

        /**
         * Returns false only when nothing can start: no activity or callback, an inactive
         * activity, or an attempt already in progress. True means the request was accepted, even
         * when it is deferred behind consent or prewarm, so the outcome always arrives through the
         * callback.
         */
        @Override
        public boolean startNumberAuth(LoginHost host, NumberAuthCoordinator.AttemptCallback callback) {
            Activity activity = host == null ? null : host.activity();
            if (activity == null || callback == null || !isActive(activity)
                    || numberAuth.isAttemptInProgress()) {
                return false;
            }
            if (!host.isLoginConsentChecked()) {
                // Without consent the SDK is not touched: the dialog runs first and the attempt
                // continues only from its onConsented path.
                requestConsent(host, () -> startNumberAuthWhenReady(host, callback, 0));
                return true;
            }
            // Not AVAILABLE yet (prewarm pending or failed): the loading state is shown while
            // startNumberAuthWhenReady waits for prewarm.
            if (!canOfferOneClick()) {
                host.renderLoading(true);
                startNumberAuthWhenReady(host, callback, 0);
                return true;
            }
            // Pushes the current privacy state into the SDK helper before the attempt so the SDK
            // page reflects it.
            NumberAuthSdkInitializer.refreshPrivacyState(activity, helper);
            host.renderLoading(true);
            boolean started = startNumberAuth(activity, host.isLoginConsentChecked(),
                    new NumberAuthCoordinator.AttemptCallback() {
                        @Override
                        public void onToken(NumberAuthResult result) {
                            Log.d(TAG, "号码认证回调: kind="
                                    + (result == null ? "null" : result.kind()));
                            if (result != null && result.isSuccess()) {
                                host.persistLoginConsent();
                            }
                            callback.onToken(result);
                        }

                        @Override
                        public void onFailure(NumberAuthResult result) {
                            Log.w(TAG, "号码认证失败: kind="
                                    + (result == null ? "null" : result.kind()));
                            host.renderLoading(false);
                            callback.onFailure(result);
                        }

                        @Override
                        public void onCancelled() {
                            Log.d(TAG, "号码认证取消");
                            host.renderLoading(false);
                            callback.onCancelled();
                        }
                    });
            // If the coordinator refused to start, only the loading state is cleared; the method
            // still returns true and this path invokes no callback.
            if (!started) {
                host.renderLoading(false);
            }
            return true;
        }

        /**
         * Waits up to 10 000 ms on a worker for prewarm, then re-enters startNumberAuth(host,
         * callback), which checks consent and in-progress again. It calls back only after
         * canOfferOneClick is true, so that re-entry takes the SDK branch rather than waiting
         * again.
         */
        private void startNumberAuthWhenReady(LoginHost host, NumberAuthCoordinator.AttemptCallback callback,
                int attempt) {
            Activity activity = host == null ? null : host.activity();
            if (activity == null || callback == null || !isActive(activity)) {
                return;
            }
            if (canOfferOneClick()) {
                startNumberAuth(host, callback);
                return;
            }
            BaseViewModel.execute(() -> numberAuth.awaitPrewarm(10_000L),
                    ready -> {
                        if (!isActive(activity)) {
                            return;
                        }
                        if (ready && canOfferOneClick()) {
                            startNumberAuth(host, callback);
                        } else {
                            host.renderLoading(false);
                            callback.onFailure(NumberAuthResult.failure("当前网络不支持一键登录"));
                        }
                    },
                    ignored -> {
                        if (!isActive(activity)) {
                            return;
                        }
                        host.renderLoading(false);
                        callback.onFailure(NumberAuthResult.failure("一键登录初始化失败"));
                    });
        }

        /**
         * Dispatches by method only after consent. Missing phone, code or token fields become
         * empty strings, data is ignored for WECHAT, and a null or other method fails through
         * fail().
         */
        @Override
        public void submitLogin(LoginMethod method, JSONObject data, LoginHost host, LoginCompletion completion) {
            Activity activity = host == null ? null : host.activity();
            if (activity == null || completion == null || !isActive(activity)) {
                return;
            }
            Log.d(TAG, "提交登录请求: method=" + method + ", consentChecked=" + host.isLoginConsentChecked());
            requestConsent(host, () -> {
                Log.d(TAG, "登录 consent 已通过: method=" + method);
                host.renderLoading(true);
                if (method == LoginMethod.PHONE_CODE) {
                    execute(activity, () -> service(activity).loginByCode(
                            data == null ? "" : data.optString("phone"),
                            data == null ? "" : data.optString("code")), loginCallback(method, host, completion));
                } else if (method == LoginMethod.WECHAT) {
                    loginByWechat(activity, loginCallback(method, host, completion));
                } else if (method == LoginMethod.PHONE_NUMBER_AUTH) {
                    execute(activity, () -> service(activity).loginByPhoneToken(
                            data == null ? "" : data.optString("token")), loginCallback(method, host, completion));
                } else {
                    fail(host, completion, new AppException("不支持的登录方式"));
                }
            });
        }

        /**
         * One SDK callback per event. A page-shown event only clears the loading state because the
         * SDK page is now visible; a failure closes the SDK page and fails the completion; a
         * success wraps the token as {"token": ...} and submits it.
         */
        @Override
        public void handleSdkResult(NumberAuthResult result, LoginHost host, LoginCompletion completion) {
            Activity activity = host == null ? null : host.activity();
            if (activity == null || completion == null || !isActive(activity) || result == null) {
                return;
            }
            if (result.isPageShown()) {
                host.renderLoading(false);
                return;
            }
            if (!result.isSuccess()) {
                closeNumberAuth();
                host.renderLoading(false);
                fail(host, completion, new AppException(result.message()));
                return;
            }
            Log.d(TAG, "号码认证成功，提交后端登录请求");
            JSONObject data = new JSONObject();
            // If the token payload cannot be built, the completion gets the generic
            // invalid-response error and nothing is sent.
            try {
                data.put("token", result.token());
            } catch (JSONException e) {
                fail(host, completion, new AppException("登录响应无效"));
                return;
            }
            submitPhoneNumberAuthAfterConsent(data, host, completion);
            Log.d(TAG, "号码认证成功，已创建后端任务，排队关闭授权页");
            // The SDK page is queued for dismissal only after the backend task has been scheduled
            // by submitPhoneNumberAuthAfterConsent.
            numberAuth.dismissSdkPageAfterSuccess();
        }

        /**
         * Sends the token straight to the login-by-phone call without calling requestConsent,
         * unlike submitLogin, and turns loading on again for the backend round trip.
         */
        private void submitPhoneNumberAuthAfterConsent(JSONObject data, LoginHost host,
                LoginCompletion completion) {
            Activity activity = host == null ? null : host.activity();
            if (activity == null || completion == null || !isActive(activity)) {
                return;
            }
            Log.d(TAG, "创建号码认证后端登录任务: endpoint=/api/app/auth/login-by-phone");
            host.renderLoading(true);
            execute(activity, () -> service(activity).loginByPhoneToken(
                    data == null ? "" : data.optString("token")), loginCallback(
                    LoginMethod.PHONE_NUMBER_AUTH, host, completion));
        }

        /**
         * Adapts a raw LoginCallback to a LoginCompletion: success goes through completeLogin,
         * failure through fail.
         */
        private LoginCallback loginCallback(LoginMethod method, LoginHost host, LoginCompletion completion) {
            return new LoginCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    completeLogin(host, method, data, completion);
                }

                @Override
                public void onFailure(AppException error) {
                    fail(host, completion, error);
                }
            };
        }

        /**
         * Accepts a null host or completion, so error paths can call it without checks of their
         * own.
         */
        private void fail(LoginHost host, LoginCompletion completion, AppException error) {
            if (host != null) {
                host.renderLoading(false);
            }
            if (completion != null) {
                completion.onFailure(error);
            }
        }

        /**
         * Runs on whichever thread delivered the backend response. Incrementing the generation
         * first cancels any older chain: if generation 1 is still waiting on coupons when
         * generation 2 starts, every isCurrent(…, 1) check returns false and generation 1 never
         * completes.
         */
        private void completeLogin(LoginHost host, LoginMethod method, JSONObject data,
                                   LoginCompletion completion) {
            Activity activity = host == null ? null : host.activity();
            if (activity == null || completion == null || !isActive(activity)) {
                return;
            }
            host.renderLoading(false);
            long generation = completionGeneration.incrementAndGet();
            LoginResult result = commitLogin(method, data);
            // A rejected commit reports failure and skips the VIP and coupon fetches; nothing was
            // written to global state in that case.
            if (!result.isSuccess()) {
                if (isCurrent(activity, generation)) {
                    completion.onFailure(new AppException(result.message()));
                }
                return;
            }
            // A failed VIP fetch does not stop the login; the chain continues to the coupon
            // fetches without updating the VIP state.
            BaseViewModel.execute(() -> vipService.getStatus(), status -> {
                if (!isCurrent(activity, generation)) {
                    return;
                }
                applyVip(activity, status);
                refreshCoupons(activity, generation, host, completion, result);
            }, error -> {
                if (!isCurrent(activity, generation)) {
                    return;
                }
                refreshCoupons(activity, generation, host, completion, result);
            });
        }

        /**
         * Needs a method and data with non-blank accessToken and refreshToken; otherwise it
         * returns a failure before touching any state. A missing user object is saved as null.
         */
        private LoginResult commitLogin(LoginMethod method, JSONObject data) {
            if (method == null || data == null) {
                return LoginResult.failure(method, "登录响应无效");
            }
            String accessToken = JsonValues.optString(data, "accessToken", "");
            String refreshToken = JsonValues.optString(data, "refreshToken", "");
            if (accessToken.trim().isEmpty() || refreshToken.trim().isEmpty()) {
                return LoginResult.failure(method, "登录凭证无效，请重试");
            }
            JSONObject userJson = UserInfo.fromLoginData(data);
            UserInfo user = userJson == null ? null : UserInfo.fromJson(userJson);
            GlobalAppState.get().saveLoginResult(
                    accessToken,
                    refreshToken,
                    user == null ? null : user.toJson());
            // The event id joins the method name and System.nanoTime(), for example
            // "WECHAT-123456789", so consecutive logins publish distinct ids.
            App.stateStore().publish(AppEvent.authStateChanged(
                    method.name() + "-" + System.nanoTime(), accessToken, refreshToken, user));
            return LoginResult.success(method);
        }

        /**
         * With no stored user the VIP status is saved and broadcast under user id 0.
         */
        private void applyVip(Activity activity, VipStatus vip) {
            GlobalAppState.get().setVip(vip);
            UserInfo user = GlobalAppState.get().user();
            long userId = user == null ? 0L : user.id;
            VipStatusStore.save(activity, userId, vip);
            App.notifyVipStatusChanged(activity, userId, vip);
        }

        /**
         * On success the coupons are stored per page key and marked as prefetched; on failure
         * nothing is stored or marked, and the chain still moves on to the user coupons.
         */
        private void refreshCoupons(Activity activity, long generation, LoginHost host,
                                    LoginCompletion completion, LoginResult result) {
            BaseViewModel.execute(() -> vipService.getAvailableCoupons(), coupons -> {
                if (!isCurrent(activity, generation)) {
                    return;
                }
                Map<String, List<VipCoupon>> grouped = VipService.groupByPage(coupons);
                for (Map.Entry<String, List<VipCoupon>> entry : grouped.entrySet()) {
                    GlobalAppState.get().setCoupons(entry.getKey(), entry.getValue());
                }
                GlobalAppState.get().markCouponsPrefetched();
                refreshUserCoupons(activity, generation, host, completion, result);
            }, error -> refreshUserCoupons(activity, generation, host, completion, result));
        }

        private void refreshUserCoupons(Activity activity, long generation, LoginHost host,
                                        LoginCompletion completion, LoginResult result) {
            BaseViewModel.execute(() -> vipService.getMyCoupons(), coupons -> {
                // The list is stored only while this chain is current; finishCompletion checks
                // again before reporting.
                if (isCurrent(activity, generation)) {
                    GlobalAppState.get().setUserCoupons(coupons);
                }
                finishCompletion(activity, generation, host, completion, result);
            }, error -> finishCompletion(activity, generation, host, completion, result));
        }

        /**
         * The only place that calls completion.onSuccess. It sets RESULT_OK and finishes the host
         * activity, so later isActive checks for that activity return false.
         */
        private void finishCompletion(Activity activity, long generation, LoginHost host,
                                      LoginCompletion completion, LoginResult result) {
            if (!isCurrent(activity, generation)) {
                return;
            }
            completion.onSuccess(result);
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }

        /**
         * Passes the host's current checkbox state to App.requestLoginConsent and persists consent
         * before running the continuation. A null host or continuation is ignored silently.
         */
        private void requestConsentInternal(LoginHost host, Runnable onConsented) {
            if (host == null || onConsented == null) {
                return;
            }
            App.requestLoginConsent(host.activity(), host.isLoginConsentChecked(), () -> {
                host.persistLoginConsent();
                onConsented.run();
            });
        }

        /**
         * True only for the latest generation while the activity is still alive.
         */
        private boolean isCurrent(Activity activity, long generation) {
            return generation == completionGeneration.get() && isActive(activity);
        }

        /**
         * If no service exists yet and context is null, initializeNumberAuth does nothing and this
         * returns null.
         */
        private AuthService service(Context context) {
            if (authService == null) {
                initializeNumberAuth(context);
            }
            return authService;
        }

        /**
         * Results are delivered only while the activity is active; otherwise they are dropped and
         * the callback is never invoked, so callers must not wait on it.
         */
        private void execute(Activity activity, Callable<JSONObject> operation, LoginCallback callback) {
            if (activity == null || callback == null || !isActive(activity)) {
                return;
            }
            Log.d(TAG, "后端登录任务开始执行");
            BaseViewModel.execute(operation, data -> {
                if (isActive(activity)) {
                    Log.d(TAG, "后端登录请求返回成功");
                    callback.onSuccess(data);
                }
            }, error -> {
                if (isActive(activity)) {
                    Log.e(TAG, "后端登录请求失败: " + (error == null ? "unknown" : error.getMessage()));
                    callback.onFailure(error);
                }
            });
        }

        /**
         * Shared liveness test: non-null, not finishing and not destroyed.
         */
        private boolean isActive(Activity activity) {
            return activity != null && !activity.isFinishing() && !activity.isDestroyed();
        }

        /**
         * Starts LoginActivity for a result under REQUEST_LOGIN and does nothing for a null or
         * finishing activity.
         */
        @Override
        public void openLogin(Activity activity, PendingActionStore.PendingMiniappAction action) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.startActivityForResult(new Intent(activity, LoginActivity.class), REQUEST_LOGIN);
        }

        @Override
        public NumberAuthState numberAuthState() {
            return numberAuth.state();
        }

        @Override
        public void cancelNumberAuth() {
            numberAuth.cancelPrivacy();
        }

        /**
         * A null sdkHelper falls back to the helper field, which can itself still be null.
         */
        @Override
        public boolean startNumberAuth(Activity activity, PhoneNumberAuthHelper sdkHelper,
                                       boolean privacyChecked, NumberAuthCoordinator.AttemptCallback callback) {
            return numberAuth.startSdkAttempt(activity, sdkHelper == null ? helper : sdkHelper, privacyChecked, callback);
        }

        @Override
        public void closeNumberAuth() {
            numberAuth.closeSdkPage();
        }

        /**
         * Prewarm runs only after app-level privacy consent and uses the current helper, which is
         * null until initializeNumberAuth has succeeded.
         */
        @Override
        public void prewarmNumberAuth() {
            if (!App.isPrivacyConsentGranted()) {
                return;
            }
            numberAuth.prewarm(helper);
        }

        @Override
        public void observePrewarm(Consumer<NumberAuthState> observer) {
            numberAuth.observePrewarm(observer);
        }

        @Override
        public void removePrewarmObserver(Consumer<NumberAuthState> observer) {
            numberAuth.removePrewarmObserver(observer);
        }

        @Override
        public void requestConsent(LoginHost host, Runnable onConsented) {
            requestConsentInternal(host, onConsented);
        }
    }

    /**
     * Holds the single DefaultLoginCoordinator returned by both create and processCoordinator.
     */
    final class Holder {
        private static final LoginCoordinator INSTANCE = new DefaultLoginCoordinator();
    }
}
