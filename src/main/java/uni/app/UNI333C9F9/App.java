/*
 * Sets up the whole process. In the main process it creates the privacy-consent coordinator, sends
 * view-model callbacks to the main thread and installs the crash handler. Every process registers
 * the VIP-status receiver and the activity lifecycle callbacks. The lifecycle callbacks sort
 * activities by class name to pick a system-bar policy, and they track the current main,
 * number-auth and mini-program activities through weak references. Services that need consent
 * start only once consent is granted, and the mini-program SDK setup runs at most once. Anonymous
 * activation attribution is gated by consent, login state and a one-shot SharedPreferences latch.
 */
package uni.app.UNI333C9F9;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import io.dcloud.feature.sdk.DCSDKInitConfig;
import io.dcloud.feature.sdk.DCUniMPSDK;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import uni.app.UNI333C9F9.api.ApiClient;
import uni.app.UNI333C9F9.appstate.AppStateStore;
import uni.app.UNI333C9F9.auth.LoginCoordinator;
import uni.app.UNI333C9F9.base.AppExceptionHandler;
import uni.app.UNI333C9F9.base.BaseViewModel;
import uni.app.UNI333C9F9.manager.DCloudRuntimeGateway;
import uni.app.UNI333C9F9.manager.WgtManager;
import uni.app.UNI333C9F9.miniapp.MiniAppDisclaimerCoordinator;
import uni.app.UNI333C9F9.model.VipStatus;
import uni.app.UNI333C9F9.model.VipStatusStore;
import uni.app.UNI333C9F9.privacy.DeviceIdProvider;
import uni.app.UNI333C9F9.privacy.PrivacyConsentCoordinator;
import uni.app.UNI333C9F9.state.GlobalAppState;
import uni.app.UNI333C9F9.ui.EdgeToEdge;
import uni.app.UNI333C9F9.ui.WatermarkController;

public class App extends Application {

    /** 进程级单例，在 Application.onCreate 时赋值。 */
    private static volatile App appInstance;

    public static App getInstance() { return appInstance; }

    private static final AppStateStore STATE_STORE =
            new AppStateStore();

    private static final LoginCoordinator LOGIN_COORDINATOR =
            LoginCoordinator.processCoordinator();

    /**
     * Weak references keep tracking from holding a destroyed activity alive. They are set in
     * onActivityCreated and cleared in onActivityDestroyed only while they still point at the
     * destroyed instance.
     */
    private static WeakReference<MainActivity> mainActivityRef = new WeakReference<>(null);

    private static WeakReference<Activity> numberAuthActivityRef = new WeakReference<>(null);


    private static final String TAG = "App";

    /**
     * The same action is used by notifyVipStatusChanged and the receiver. The sender limits the
     * intent to this package, and on API 33+ the receiver is registered non-exported.
     */
    private static final String ACTION_VIP_STATUS_CHANGED = "uni.app.UNI333C9F9.ACTION_VIP_STATUS_CHANGED";

    private static final String EXTRA_USER_ID = "user_id";

    private static final String EXTRA_EXPIRE_AT = "expire_at";

    private static final String EXTRA_ACTIVE = "active";

    /** 匿名激活归因：SP 名与 key */
    private static final String ATTRIBUTION_PREFS = "attribution_activation";

    private static final String KEY_USER_ATTRIBUTION_ID = "user_attribution_id";

    /**
     * The latch is written before the request is sent, so a failure or crash after that point
     * still counts as the single attempt.
     */
    private static final String KEY_ACTIVATION_ATTEMPTED = "activation_attempted";

    private PrivacyConsentCoordinator privacyConsentCoordinator;


    /**
     * Guarded by the synchronized initializeUniMp, so SDK setup and callback registration happen
     * once per process even when consent arrives by several paths.
     */
    private boolean uniMpInitialized;



    private final static MiniAppDisclaimerCoordinator MINIAPP_DISCLAIMER_COORDINATOR = new MiniAppDisclaimerCoordinator();

    public static MiniAppDisclaimerCoordinator miniAppDisclaimerCoordinator() {
        return MINIAPP_DISCLAIMER_COORDINATOR;
    }

    public static AppStateStore stateStore() {
        return STATE_STORE;
    }


    public static MainActivity currentMainActivity() {
        return mainActivityRef.get();
    }


    public static Activity currentNumberAuthActivity() {

        return numberAuthActivityRef.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;

        // 非主进程：仅初始化全局状态并注册回调
        if (!isMainProcess()) {
            GlobalAppState.init(this);
            registerShellCallbacks();
            return;
        }

        // 主进程
        this.privacyConsentCoordinator = new PrivacyConsentCoordinator(this);
        GlobalAppState.init(this);
        // BaseViewModel 的回调统一转发到主线程
        BaseViewModel.mainThread = (Runnable r) -> new Handler(Looper.getMainLooper()).post(r);
        // If consent is already granted at launch, services start here. Otherwise this returns at
        // once, and they start later from grantPrivacyConsent or a request callback.
        startConsentBoundServicesIfGranted();
        AppExceptionHandler.install(this);
        registerShellCallbacks();
    }

    /**
     * 注册 ActivityLifecycleCallbacks——主进程/非主进程共享。
     */
    private void registerShellCallbacks() {
        // VIP 状态广播接收
        registerVipStatusReceiver();
        // Activities are told apart by class name. The two number-auth screens, the media picker
        // and mini-program activities each get their own bar handling, and all other activities
        // are kept immersive.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (isAuthWebViewActivity(activity)) {
                    configureAuthWebViewSystemBars(activity);
                } else if (isNumberAuthActivity(activity)) {
                    numberAuthActivityRef = new WeakReference<>(activity);
                    configureNumberAuthSystemBars(activity);
                }
                // Every activity except the two auth screens and the media picker gets the
                // keep-hidden policy at creation. The auth web view is the only screen shown with
                // visible white bars.
                if (!isNumberAuthActivity(activity) && !isAuthWebViewActivity(activity) && !isMediaPickerActivity(activity)) {
                    EdgeToEdge.keepSystemBarsHidden(activity);
                }
                if (isUniMpActivity(activity)) {
                    WgtManager.trackWgtActivity(activity);
                } else if (activity instanceof MainActivity) {
                    mainActivityRef = new WeakReference<>((MainActivity) activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
                // Resume applies the bar policy again, so it is restored each time an activity
                // comes back to the front. Mini-program activities also get their watermark
                // refreshed here.
                if (isAuthWebViewActivity(activity)) {
                    configureAuthWebViewSystemBars(activity);
                } else if (isNumberAuthActivity(activity)) {
                    configureNumberAuthSystemBars(activity);
                } else if (!isMediaPickerActivity(activity)) {
                    EdgeToEdge.hideSystemBars(activity);
                }
                if (isUniMpActivity(activity)) {
                    WatermarkController.refresh(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The main and number-auth references are cleared only if they still point at this
                // instance, so a newer instance created before the old one is destroyed stays
                // tracked. The mini-program branch always clears.
                if (isUniMpActivity(activity)) {
                    WgtManager.trackWgtActivity(null);
                    WatermarkController.remove(activity);
                } else if (activity instanceof MainActivity && currentMainActivity() == activity) {
                    mainActivityRef = new WeakReference<>(null);
                } else if (isNumberAuthActivity(activity) && currentNumberAuthActivity() == activity) {
                    numberAuthActivityRef = new WeakReference<>(null);
                }
            }
        });
    }

    /* ================= VIP 状态监听：同步刷新并重绘用户 VIP 水印 ================= */

    /**
     * 注册 VIP 状态广播接收器：保存收到的状态并刷新所有水印。
     */
    private void registerVipStatusReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (!ACTION_VIP_STATUS_CHANGED.equals(intent.getAction())) {
                    return;
                }
                // Missing extras fall back to user id 0, a null expiry and inactive. A bare
                // broadcast therefore stores an expired status for user 0.
                long userId = intent.getLongExtra(EXTRA_USER_ID, 0);
                VipStatus vipStatus = new VipStatus();
                vipStatus.vipExpireAt = intent.getStringExtra(EXTRA_EXPIRE_AT);
                // The intent carries "active" and the store keeps its inverse as "expired". For
                // example, active=true is saved as expired=false.
                vipStatus.expired = !intent.getBooleanExtra(EXTRA_ACTIVE, false);
                VipStatusStore.save(ctx, userId, vipStatus);
                WatermarkController.refreshAll();
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_VIP_STATUS_CHANGED);
        // Newer platforms require an explicit export flag for receivers registered at runtime.
        // NOT_EXPORTED keeps this action inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * 广播 VIP 状态变更。
     * @param userId 本次数据用户 id
     * @param vipStatus 新状态，传 null 视为非 vip 状态
     */
    public static void notifyVipStatusChanged(Context ctx, long userId, VipStatus vipStatus) {
        // A null context makes this a no-op, so no stored status or watermark changes.
        if (ctx == null) {
            return;
        }
        // A null status is sent as active=false with an empty expiry string, which the receiver
        // then stores as expired.
        Intent intent = new Intent(ACTION_VIP_STATUS_CHANGED)
                .setPackage(ctx.getPackageName())
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_ACTIVE, vipStatus != null && vipStatus.isActive())
                .putExtra(EXTRA_EXPIRE_AT, vipStatus == null ? "" : vipStatus.vipExpireAt);
        ctx.sendBroadcast(intent);
    }

    /* ================= 系统栏策略 ================= */

    private void configureNumberAuthSystemBars(Activity activity) {
        // The bars are made transparent and hidden at once, then hidden again in a posted task.
        // That second call overrides window changes made later during the screen's own setup.
        EdgeToEdge.transparentSystemBars(activity);
        EdgeToEdge.keepSystemBarsHidden(activity);
        activity.getWindow().getDecorView().post(() -> EdgeToEdge.hideSystemBars(activity));
    }

    private void configureAuthWebViewSystemBars(Activity activity) {
        Window window = activity.getWindow();
        // This is the opposite of the immersive policy. Fullscreen is cleared, content is laid out
        // inside the bars, and both bars are white.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(true);
        }
        window.setStatusBarColor(Color.WHITE);
        window.setNavigationBarColor(Color.WHITE);

        // The light navigation-bar flag needs API 26. Below that, only the status-bar icons are
        // darkened, so they stay visible on the white bar.
        int visibility = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.getDecorView().setSystemUiVisibility(visibility);
        // Set again in a posted task so a later change during the activity's own setup does not
        // undo it.
        window.getDecorView().post(() -> window.getDecorView().setSystemUiVisibility(visibility));
    }

    // ── 以下委托 Coordinator ─────────────────────────────────────────────

    public static LoginCoordinator loginCoordinator() {
        return LOGIN_COORDINATOR;
    }

    /**
     * Returns false before onCreate and in secondary processes, where the coordinator is never
     * created.
     */
    public static boolean isPrivacyConsentGranted() {
        return appInstance != null
                && appInstance.privacyConsentCoordinator != null
                && appInstance.privacyConsentCoordinator.isGranted();
    }

    /**
     * 授予隐私同意并启动依赖同意的服务。
     */
    public static void grantPrivacyConsent() {
        // A no-op in secondary processes and before onCreate, since only the main process creates
        // a coordinator.
        if (appInstance == null || appInstance.privacyConsentCoordinator == null) {
            return;
        }
        appInstance.privacyConsentCoordinator.grant();
        // grant runs first because startConsentBoundServicesIfGranted checks
        // isPrivacyConsentGranted and does nothing until it reports true.
        appInstance.startConsentBoundServicesIfGranted();
    }

    /** 等同 grantPrivacyConsent()。 */
    public static void persistPrivacyConsent() {
        grantPrivacyConsent();
    }

    public static void requestPrivacyConsent(
            Activity activity,
            Runnable onAccepted
    ) {
        if (appInstance == null || appInstance.privacyConsentCoordinator == null) {
            return;
        }
        // Services are started before the caller's onAccepted runs. Consent is checked again
        // inside that start, so a callback without a grant starts nothing.
        appInstance.privacyConsentCoordinator.request(activity, () -> {
            appInstance.startConsentBoundServicesIfGranted();
            if (onAccepted != null) {
                onAccepted.run();
            }
        });
    }

    public static void requestLoginConsent(
            Activity activity,
            boolean isLoginFlow,
            Runnable onAccepted
    ) {
        if (appInstance == null || appInstance.privacyConsentCoordinator == null) {
            return;
        }
        // Follows the same order as requestPrivacyConsent. isLoginFlow is passed to the
        // coordinator unchanged.
        appInstance.privacyConsentCoordinator.requestLogin(activity, isLoginFlow, () -> {
            appInstance.startConsentBoundServicesIfGranted();
            if (onAccepted != null) {
                onAccepted.run();
            }
        });
    }

    /**
     * Can be reached from launch, from grant, and from both request callbacks. Only the SDK setup
     * is guarded by its flag; the device-id, number-auth init and prewarm calls run again on each
     * call.
     */
    private void startConsentBoundServicesIfGranted() {
        if (!isPrivacyConsentGranted()) {
            return;
        }
        initializeUniMp();
        DeviceIdProvider.initializeOaidAsync();
        LOGIN_COORDINATOR.initializeNumberAuth(this);
        // Prewarm is posted to the main looper instead of running inline on the caller's thread.
        new Handler(Looper.getMainLooper()).post(LOGIN_COORDINATOR::prewarmNumberAuth);
    }

    private synchronized void initializeUniMp() {
        if (uniMpInitialized) {
            return;
        }
        // The flag is set before the SDK call, so a failed initialize is not retried in this
        // process.
        uniMpInitialized = true;

        DCSDKInitConfig config = new DCSDKInitConfig.Builder()
                .setCapsule(false)
                .setEnableBackground(false)
                .setUniMPFromRecents(true)
                .build();

        DCUniMPSDK.getInstance().initialize(
                this,
                config,
                isSuccess -> Log.d(TAG, "DCUniMPSDK init finished: " + isSuccess)
        );

        // Resets shell state for the closed mini program. The tracked activity is cleared only
        // when an appid is reported.
        DCUniMPSDK.getInstance().setUniMPOnCloseCallBack(uniMPAppid -> {
            Log.d(TAG, "uniMP closed appid=" + uniMPAppid);
            DCloudRuntimeGateway.onClosed(uniMPAppid);
            WgtManager.onUniMPClosed();
            if (uniMPAppid != null) {
                WgtManager.trackWgtActivity(null);
            }
        });

        DCUniMPSDK.getInstance().setOnUniMPEventCallBack(
                (appId, event, data, callback) -> {
                    Log.d(TAG, "uniMP event appid=" + appId + " event=" + event + " data=" + data);
                    // Bridge events go to the current WgtManager. With no manager, the callback
                    // gets "shell_unavailable" so the mini program gets a reply, and with a null
                    // callback the event is dropped.
                    WgtManager manager = WgtManager.current();
                    if (manager != null) {
                        manager.handleBridgeEvent(event, callback);
                    } else if (callback != null) {
                        callback.invoke("shell_unavailable");
                    }
                });

    }

    /* ================= 匿名激活归因 ================= */

    /**
     * 冷启动匿名激活归因：仅在已同意隐私且未登录时触发，每个安装只尝试一次；
     * 请求在独立后台线程执行，失败或未匹配只记录日志。
     */
    public static void tryAnonymousActivation() {
        if (appInstance == null || !isPrivacyConsentGranted()) {
            return; // 未同意隐私则不触发
        }
        if (GlobalAppState.get().isLoggedIn()) {
            return; // 已登录不触发
        }
        SharedPreferences sp = appInstance.getSharedPreferences(ATTRIBUTION_PREFS, MODE_PRIVATE);
        // commit() 同步写门闩，保证本安装只尝试一次
        synchronized (App.class) {
            // The check and the write share one lock, so two callers in this process cannot both
            // get past. Because the latch is set before the request, a failed request is never
            // retried.
            if (sp.getBoolean(KEY_ACTIVATION_ATTEMPTED, false)) {
                return;
            }
            if (!sp.edit().putBoolean(KEY_ACTIVATION_ATTEMPTED, true).commit()) {
                return; // 门闩写入失败则放弃本次
            }
        }

        Thread worker = new Thread(() -> {
            try {
                JSONObject resp = ApiClient.getInstance()
                        .postJsonSync("/api/app/attribution/activate", new JSONObject());
                // Only a positive id counts as a match. A missing field defaults to 0, and then
                // only the matched flag is logged.
                long attributionId = resp.optLong("userAttributionId", 0L);
                if (attributionId > 0L) {
                    sp.edit().putLong(KEY_USER_ATTRIBUTION_ID, attributionId).apply();
                    Log.i(TAG, "匿名激活归因成功: userAttributionId=" + attributionId);
                } else {
                    Log.i(TAG, "匿名激活未匹配点击: matched="
                            + resp.optBoolean("matched", false));
                }
            } catch (Throwable t) {
                // Catching Throwable means any failure ends in a log line instead of ending the
                // worker with an exception, including a null response or an unexpected error.
                Log.w(TAG, "匿名激活请求失败（本安装仅尝试一次）: " + t.getMessage());
            }
        }, "anonymous-attribution");
        worker.setDaemon(true);
        worker.start();
    }

    /** 获取已记录的归因 id（未匹配或未激活返回 0） */
    public static long getUserAttributionId() {
        // Reads the same prefs file the worker writes to. Returns 0 before onCreate, before an id
        // is stored, or when no match came back.
        return appInstance != null
                ? appInstance.getSharedPreferences(ATTRIBUTION_PREFS, MODE_PRIVATE)
                .getLong(KEY_USER_ATTRIBUTION_ID, 0L)
                : 0L;
    }

    /* ================= 进程判定 ================= */

    /**
     * 判定当前进程是否为应用主进程。
     * API 28+ 用 Application.getProcessName()，更低版本读取 /proc/self/cmdline——主进程名直接等于包名（如
     * "uni.app.UNI333C9F9"），第三方 SDK 自起的进程会带 ":xxx" 后缀。
     *
     * 主进程判定：App.onCreate 的核心启动逻辑仅在主进程路径执行，其他进程走薄初始化
     * （只让 GlobalAppState 可用 + 注册 ActivityLifecycleCallbacks）。
     */
    private boolean isMainProcess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return getPackageName().equals(Application.getProcessName());
        }
        try (FileInputStream fis = new FileInputStream("/proc/self/cmdline")) {
            byte[] buf = new byte[256];
            // Reads at most 256 bytes in one call. cmdline ends in a NUL byte, so the name is cut
            // at the first zero; for example "pkg:remote\0" gives "pkg:remote", which is not the
            // main process.
            int len = fis.read(buf);
            String name = (len > 0)
                    ? new String(buf, 0, len, StandardCharsets.UTF_8)
                    : "";
            int term = name.indexOf(0);
            if (term >= 0) name = name.substring(0, term);
            // An empty name or any read error counts as the main process, so startup falls back to
            // full initialization.
            return name.isEmpty() || name.equals(getPackageName());
        } catch (Exception ignored) {
            return true;
        }
    }

    private boolean isNumberAuthActivity(Activity activity) {
        // Matches the exact class name only, so a subclass does not count as the number-auth
        // screen.
        return "com.mobile.auth.gatewayauth.LoginAuthActivity".equals(activity.getClass().getName());
    }

    private boolean isAuthWebViewActivity(Activity activity) {
        return "com.mobile.auth.gatewayauth.activity.AuthWebVeiwActivity"
                .equals(activity.getClass().getName());
    }

    private boolean isMediaPickerActivity(Activity activity) {
        // A prefix match, so every activity under that package is left with its own bar handling.
        return activity.getClass().getName().startsWith("com.dmcbig.mediapicker.");
    }

    private boolean isUniMpActivity(Activity activity) {
        String name = activity.getClass().getName();
        // Either package prefix marks a mini-program activity. That drives WgtManager tracking and
        // watermark refresh and removal.
        return name.startsWith("io.dcloud.feature.unimp.")
                || name.startsWith("io.dcloud.feature.sdk.multi.");
    }


}
