/*
 * Decides privacy consent, then loads the home data and, for a logged-in user, profile, VIP
 * status, coupons and VIP tiers through BaseViewModel.execute, writes the results into
 * GlobalAppState, and opens MainActivity before finishing itself. A load starts only when both the
 * preparing flag and the ShellCoordinator allow it, and each of the two callbacks clears that flag
 * and reports back to the coordinator. When loading fails, the screen still proceeds with a cached
 * or fallback home and no user, remembering whether the failure was an expired login so
 * MainActivity can prompt for it. The destroyed flag keeps late callbacks from navigating.
 */
package uni.app.UNI333C9F9;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Map;

import uni.app.UNI333C9F9.api.ApiClient;
import uni.app.UNI333C9F9.base.BaseViewModel;
import uni.app.UNI333C9F9.exception.AppException;
import uni.app.UNI333C9F9.model.HomeData;
import uni.app.UNI333C9F9.model.UserInfo;
import uni.app.UNI333C9F9.model.VipCoupon;
import uni.app.UNI333C9F9.model.VipStatus;
import uni.app.UNI333C9F9.model.VipTier;
import uni.app.UNI333C9F9.service.HomeService;
import uni.app.UNI333C9F9.service.UserService;
import uni.app.UNI333C9F9.service.VipService;
import uni.app.UNI333C9F9.shell.ShellCoordinator;
import uni.app.UNI333C9F9.shell.StartupCouponPolicy;
import uni.app.UNI333C9F9.state.GlobalAppState;
import uni.app.UNI333C9F9.ui.EdgeToEdge;
import uni.app.UNI333C9F9.ui.WebViewActivity;

public class SplashActivity extends AppCompatActivity
{
    /**
     * Intent extra key under which startMain stores an optional target route for MainActivity.
     */
    public static final String EXTRA_ROUTE = "startup_route";

    private static final String TAG = "SplashActivity";

    /**
     * beginPreparation must accept the "startup-home" key before loading; the success and error
     * callbacks call completePreparation or failPreparation on it.
     */
    private final ShellCoordinator shellCoordinator = new ShellCoordinator();

    private HomeService  homeService;
    private UserService  userService;
    private VipService   vipService;

    private View         retry;
    private TextView     status;
    /**
     * True while a load is in flight, so retry taps or repeated dialog outcomes cannot start a
     * second load; both callbacks reset it.
     */
    private boolean      preparing;
    /**
     * Set by the error callback when the failure reports an expired login, then forwarded to
     * MainActivity as the login-prompt extra.
     */
    private boolean      authExpiredAtStartup;
    /**
     * Set in onDestroy so callbacks that arrive later skip starting MainActivity.
     */
    private boolean      destroyed;

    /**
     * Keeps a second consent dialog from stacking on the first; each of the three dialog outcomes
     * clears it.
     */
    private boolean      privacyPromptShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EdgeToEdge.transparentSystemBars(this);
        setContentView(R.layout.activity_splash);
        EdgeToEdge.hideSystemBars(this);
        retry = findViewById(R.id.btn_retry);
        status = findViewById(R.id.splash_status);
        // Retry re-enters prepareHome, which the preparing guard ignores while a load is still
        // running.
        retry.setOnClickListener(view -> prepareHome());

        ApiClient apiClient = ApiClient.getInstance();
        homeService = new HomeService(apiClient, this);
        userService = new UserService(apiClient);
        vipService = new VipService(apiClient);

        // Every outcome of the consent dialog also calls prepareHome, so the home loads whether or
        // not consent is granted.
        if (App.isPrivacyConsentGranted()) prepareHome();
        else showPrivacyConsent();
    }

    @Override
    protected void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        EdgeToEdge.onWindowFocusChanged(this, hasFocus);
    }

    private void prepareHome()
    {
        // Either guard is enough to reject the call, and preparing is set only after the
        // coordinator has accepted it.
        if (preparing || !shellCoordinator.beginPreparation("startup-home")) return;
        preparing = true;
        retry.setVisibility(View.GONE);
        status.setText("正在准备首页内容…");
        App.tryAnonymousActivation();
        BaseViewModel.execute(() -> {
            HomeData home = homeService.getHome();
            // Read inside the load work; when false, user, vip, coupons and tiers stay null in the
            // result.
            boolean loggedIn = GlobalAppState.get().isLoggedIn();
            UserInfo user = null;
            VipStatus vip = null;
            StartupCouponData coupons = null;
            List<VipTier> tiers = null;
            if (loggedIn)
            {
                user = userService.getProfile();
                vip = vipService.getStatus();
                coupons = loadStartupCoupons();
                tiers = vipService.getTiers();
            }
            // catalogSucceeded is true when no tiers were needed or they came back; a logged-in
            // load whose getTiers returned null gives false.
            return new StartupData(home, user, vip, coupons, tiers, !loggedIn || tiers != null);
        }, data -> {
            preparing = false;
            shellCoordinator.completePreparation("startup-home");
            // User and vip may be null here, which records a logged-out startup.
            GlobalAppState.get().setStartup(data.home, data.user, data.vip);
            GlobalAppState.get().setVip(data.vip);
            // A null tier list leaves any tiers already in global state untouched.
            if (data.tiers != null) GlobalAppState.get().setVipTiers(data.tiers);
            // Coupons are written to global state only when the policy accepts the presence of
            // home, coupons and the catalog flag; otherwise nothing is marked as prefetched.
            if (StartupCouponPolicy.canEnterHome(data.home != null, data.coupons != null, data.catalogSucceeded))
                applyStartupCoupons(data.coupons);
            // State is updated even after destruction; only navigation is skipped.
            if (!destroyed) continueToTarget();
        }, (AppException e) -> {
            preparing = false;
            shellCoordinator.failPreparation(e.getMessage());
            if (destroyed) return;
            // Must be set before continueToTarget so the flag reaches MainActivity.
            if (e.isAuthExpired()) authExpiredAtStartup = true;
            // 即使登录态过期或接口失败，也继续进入首页（未登录状态）
            Log.w(TAG, "启动阶段接口失败，使用缓存进入首页: " + e.getMessage(), e);
            // A cached home is preferred, with the fallback home used only when no cache exists;
            // user and VIP are then cleared.
            HomeData cached = homeService.getHomeFromCache();
            HomeData home = cached != null ? cached
                    : homeService.getFallbackHome();
            GlobalAppState.get().setStartup(home, null, null);
            GlobalAppState.get().setVip(null);
            continueToTarget();
        });
    }

    private void showPrivacyConsent()
    {
        // The dialog needs a live window, so a finishing or destroyed activity shows nothing.
        if (privacyPromptShowing || isFinishing() || isDestroyed()) return;
        privacyPromptShowing = true;
        TextView body = new TextView(this);
        body.setTextSize(14f);
        body.setTextColor(0xFF343E64);
        body.setPadding(48, 8, 48, 0);
        String content = "欢迎使用示例应用！为了保障你的知情权和选择权，请仔细阅读《隐私政策》和《用户协议》。\n\n"
                + "当你主动使用登录、注册或推广归因功能时，应用会读取 Android ID，"
                + "并将 Android ID 及其 MD5 摘要用于设备识别、登录安全和归因匹配；"
                + "号码认证等第三方 SDK 还可能处理设备与网络信息，具体目的、方式、范围和保存规则以《隐私政策》为准。\n\n"
                + "你可以选择“暂不同意”并继续使用无需登录的基础功能；使用相关核心功能前，需要先阅读并同意上述协议。";
        SpannableString spannable = new SpannableString(content);
        // Only the first occurrence of each label gets a link: the policy label appears twice in
        // the text, and only the earlier one is clickable.
        setLink(spannable, "《隐私政策》", "https://static.docs.example/articles/yinsizhengce.html");
        setLink(spannable, "《用户协议》", "https://static.docs.example/articles/user.html");
        body.setText(spannable);
        // Without LinkMovementMethod, taps on the ClickableSpans would not be delivered.
        body.setMovementMethod(LinkMovementMethod.getInstance());
        new AlertDialog.Builder(this)
            .setTitle("隐私保护提示")
            .setView(body)
            .setNegativeButton("暂不同意", (dialog, which) -> {
                privacyPromptShowing = false;
                prepareHome();
            })
            .setPositiveButton("同意并继续", (dialog, which) -> {
                privacyPromptShowing = false;
                App.grantPrivacyConsent();
                prepareHome();
            })
            .setOnCancelListener(dialog -> {
                privacyPromptShowing = false;
                prepareHome();
            })
            .show();
    }

    private void setLink(SpannableString spannable, String label, String url)
    {
        int start = spannable.toString().indexOf(label);
        // A label missing from the text leaves it as plain text.
        if (start < 0) return;
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget)
            {
                startActivity(new Intent(SplashActivity.this, WebViewActivity.class).putExtra("url", url));
            }
        }, start, start + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private StartupCouponData loadStartupCoupons()
    {
        // Both lists are stored exactly as the service returns them.
        return new StartupCouponData(vipService.getAvailableCoupons(), vipService.getMyCoupons());
    }

    private void applyStartupCoupons(StartupCouponData data)
    {
        // groupByPage splits the available coupons by page key, and each group is stored under its
        // key; the user's own coupons and the prefetched marker follow.
        for (Map.Entry<String, List<VipCoupon>> entry
                : VipService.groupByPage(data.available).entrySet())
            GlobalAppState.get().setCoupons(entry.getKey(), entry.getValue());
        GlobalAppState.get().setUserCoupons(data.mine);
        GlobalAppState.get().markCouponsPrefetched();
    }

    private void continueToTarget()
    {
        startMain(authExpiredAtStartup, null);
        // Finishing removes the splash screen, so back from MainActivity does not return here.
        finish();
    }

    private void startMain(boolean showLoginAfter, String targetRoute)
    {
        Intent intent = new Intent(this, MainActivity.class);
        if (targetRoute != null) intent.putExtra(EXTRA_ROUTE, targetRoute);
        if (showLoginAfter) intent.putExtra(MainActivity.EXTRA_LOGIN_AFTER_AUTH_EXPIRED, true);
        startActivity(intent);
    }

    static boolean canEnterMainForTest(boolean startupReady)
    {
        return startupReady;
    }

    /**
     * Carries everything loaded for startup from the work lambda to the success callback; a null
     * field means that part was not loaded.
     */
    static final class StartupData
    {
        final HomeData home;
        final UserInfo user;
        final VipStatus vip;
        final StartupCouponData coupons;
        final List<VipTier> tiers;
        final boolean catalogSucceeded;

        StartupData(HomeData home, UserInfo user, VipStatus vip,
                StartupCouponData coupons, List<VipTier> tiers, boolean catalogSucceeded)
        {
            this.home = home;
            this.user = user;
            this.vip = vip;
            this.coupons = coupons;
            this.tiers = tiers;
            this.catalogSucceeded = catalogSucceeded;
        }
    }

    /**
     * Holds the available coupons and the user's own coupons, fetched together for a logged-in
     * startup.
     */
    private static final class StartupCouponData
    {
        final List<VipCoupon> available;
        final List<VipCoupon> mine;

        StartupCouponData(List<VipCoupon> available, List<VipCoupon> mine)
        {
            this.available = available;
            this.mine = mine;
        }
    }
}
