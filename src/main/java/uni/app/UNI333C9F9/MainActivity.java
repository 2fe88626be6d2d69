/*
 * Hosts the app's two main tabs, home and profile, by swapping two pre-inflated views inside one
 * container and drawing them through their renderers. Home data comes from shared app state, then
 * the local cache, then the network, with a fallback page when the network fails. Clicks on home
 * items and banners go through JumpDispatcher, which either opens a mini-app or asks for login. A
 * mini-app opens in fixed steps: disclaimer consent, media permissions, then the coordinator and
 * WgtManager. A single loginRedirectInProgress flag makes sure only one login screen is launched
 * at a time, and a pending action saved before login is replayed once login completes.
 */
package uni.app.UNI333C9F9;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import uni.app.UNI333C9F9.api.ApiClient;
import uni.app.UNI333C9F9.auth.LoginCoordinator;
import uni.app.UNI333C9F9.auth.PendingActionStore;
import uni.app.UNI333C9F9.base.BaseActivity;
import uni.app.UNI333C9F9.exception.AppException;
import uni.app.UNI333C9F9.manager.JumpDispatcher;
import uni.app.UNI333C9F9.manager.WgtManager;
import uni.app.UNI333C9F9.manager.WgtVersionInfo;
import uni.app.UNI333C9F9.miniapp.MiniAppCoordinator;
import uni.app.UNI333C9F9.miniapp.MiniAppDisclaimerCoordinator;
import uni.app.UNI333C9F9.model.BannerItem;
import uni.app.UNI333C9F9.model.FunctionItem;
import uni.app.UNI333C9F9.model.HomeData;
import uni.app.UNI333C9F9.model.UserInfo;
import uni.app.UNI333C9F9.model.VipStatus;
import uni.app.UNI333C9F9.privacy.PrivacyPolicyLinks;
import uni.app.UNI333C9F9.service.AuthService;
import uni.app.UNI333C9F9.service.HomeService;
import uni.app.UNI333C9F9.service.VipService;
import uni.app.UNI333C9F9.state.GlobalAppState;
import uni.app.UNI333C9F9.ui.HomeRenderer;
import uni.app.UNI333C9F9.ui.ProfileRenderer;
import uni.app.UNI333C9F9.ui.UiDialog;
import uni.app.UNI333C9F9.ui.UiTabBar;
import uni.app.UNI333C9F9.ui.UiToast;
import uni.app.UNI333C9F9.ui.WebViewActivity;
import uni.app.UNI333C9F9.util.JsonValues;

public class MainActivity extends BaseActivity {

    private static final String PRIVACY_URL = PrivacyPolicyLinks.PRIVACY;
    private static final String USER_AGREEMENT_URL = PrivacyPolicyLinks.USER_AGREEMENT;
    private static final String ABOUT_URL = PrivacyPolicyLinks.ABOUT;
    private static final int TAB_HOME = 0;
    private static final int TAB_PROFILE = 1;
    /**
     * Request code for the media permission dialog; onRequestPermissionsResult ignores every other
     * code, so the saved mini-app is resumed only for this request.
     */
    private static final int REQUEST_WGT_MEDIA_PERMISSIONS = 7401;

    /**
     * Boolean intent extras read once in bindEvents; several can be set together, and the login
     * guard lets only the first login launch go through.
     */
    public static final String EXTRA_AUTO_LOGIN = "auto_login";
    public static final String EXTRA_RESUME_MINIAPP_LOGIN = "resume_miniapp_login";
    public static final String EXTRA_LOGIN_AFTER_AUTH_EXPIRED = "login_after_auth_expired";

    private FrameLayout containerContent;
    private UiTabBar tabBar;
    private View homeView;
    private View profileView;

    private HomeService homeService;
    private VipService vipService;
    private AuthService authService;
    private PendingActionStore pendingActionStore;
    private WgtManager wgtManager;
    private HomeData homeData;
    private VipStatus vipStatus;
    /**
     * Decides which page id is reported and whether background refreshes redraw the profile or
     * home view, so work done off screen does not repaint the hidden tab.
     */
    private int selectedTab = TAB_HOME;
    /**
     * Set by startDirectLogin and cleared by completeDirectLogin, finishDirectLogin and
     * resetDirectLoginState. For example, if an auth-expired error and the auto-login extra both
     * fire during startup, only one login screen opens.
     */
    private boolean loginRedirectInProgress;
    private final LoginCoordinator loginCoordinator = LoginCoordinator.create();
    private final MiniAppCoordinator miniAppCoordinator = new MiniAppCoordinator();
    private final MiniAppDisclaimerCoordinator miniAppDisclaimerCoordinator = App.miniAppDisclaimerCoordinator();
    /**
     * Holds the one mini-app that is waiting on the permission dialog; a newer request replaces
     * it, and onRequestPermissionsResult takes it and clears it.
     */
    private WgtVersionInfo pendingWgtPermissionInfo;
    private HomeRenderer homeRenderer;
    private ProfileRenderer profileRenderer;

    private final HomeRenderer.Listener homeListener = new HomeRenderer.Listener() {
        @Override
        public void onFunctionClicked(FunctionItem item) {
            openFunctionItem(item);
        }

        @Override
        public void onBannerClicked(BannerItem item) {
            openBanner(item);
        }
    };

    private final ProfileRenderer.Listener profileListener = new ProfileRenderer.Listener() {
        @Override
        public void onVipClicked() {
            // The member screen needs a session, so a logged-out user is sent to login instead.
            if (!GlobalAppState.get().isLoggedIn()) {
                onLoginClicked();
                return;
            }
            startActivity(new Intent(MainActivity.this, MemberActivity.class));
        }

        @Override
        public void onLoginClicked() {
            startDirectLogin();
        }

        @Override
        public void onLogoutClicked() {
            // Clears the local VIP copy as well as the global user, so renderProfile cannot fall
            // back to stale membership data.
            vipStatus = null;
            GlobalAppState.get().clearUser();
            renderProfile();
        }

        @Override
        public void onGridCutClicked() {
            startActivity(new Intent(MainActivity.this, GridCropActivity.class));
        }

        @Override
        public void onLongImageClicked() {
            startActivity(new Intent(MainActivity.this, LongImageActivity.class));
        }

        @Override
        public void onPrivacyClicked() {
            openWeb(PRIVACY_URL);
        }

        @Override
        public void onAccountSecurityClicked() {
            // The bottom sheet offers one action, which leads into the account deletion confirm
            // below.
            UiDialog.showBottomSheet(MainActivity.this, "注销账号", this::onDeleteAccountClicked, "取消");
        }

        @Override
        public void onUserAgreementClicked() {
            openWeb(USER_AGREEMENT_URL);
        }

        @Override
        public void onAboutClicked() {
            openWeb(ABOUT_URL);
        }

        @Override
        public void onClearCacheClicked() {
            // A null app id means no mini-app has been opened, so there is no cache to clear and
            // no confirm is shown.
            String appId = wgtManager.currentAppId();
            if (appId == null) {
                UiToast.show(MainActivity.this, "暂无小应用缓存");
                return;
            }
            // The clearCache callbacks are wrapped in runOnUiThread so the toasts show on the UI
            // thread whatever thread reports success or failure.
            UiDialog.showConfirm(MainActivity.this, "确定清理小应用缓存?", null, "取消", "确认清理", () ->
                    wgtManager.clearCache(appId,
                            () -> runOnUiThread(() -> UiToast.show(MainActivity.this, "小应用缓存已清理")),
                            () -> runOnUiThread(() -> UiToast.show(MainActivity.this, "小应用缓存清理失败"))
                    ));
        }

        @Override
        public void onCustomerServiceClicked() {
            WgtManager.openCustomerService(MainActivity.this);
        }

        @Override
        public void onDeleteAccountClicked() {
            // Deletion runs through handleAction, which needs a result value, so the action
            // returns null. Local user and VIP state are cleared only in the success callback.
            UiDialog.showConfirm(MainActivity.this,
                    "注销后账号信息将被匿名化，会员订单和支付记录会依法保留，且无法恢复。确定继续吗？",
                    null, "取消", "确认注销",
                    () -> handleAction(() -> {
                        authService.deleteAccount();
                        return null;
                    }, unused -> {
                        GlobalAppState.get().clearUser();
                        vipStatus = null;
                        renderProfile();
                    })
            );
        }
    };

    @Override
    protected String getPageId() {
        // Any tab other than profile reports as home.
        return selectedTab == TAB_PROFILE ? "profile" : "home";
    }

    @Override
    protected int layoutRes() {
        return R.layout.activity_main;
    }

    @Override
    protected void bindViews() {
        // The services are built here, before bindEvents uses them, and all three share the
        // ApiClient singleton.
        homeService = new HomeService(ApiClient.getInstance(), this);
        vipService = new VipService(ApiClient.getInstance());
        authService = new AuthService(ApiClient.getInstance(), this);
        pendingActionStore = new PendingActionStore(this);
        wgtManager = new WgtManager(this);
        containerContent = findViewById(R.id.container_content);
        tabBar = findViewById(R.id.bottom_tabs);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Views are inflated with attachToRoot false and kept in fields, so selectTab can detach
        // and re-add the same instances without inflating again.
        homeView = inflater.inflate(R.layout.view_home, containerContent, false);
        homeRenderer = new HomeRenderer(homeView);
        profileView = inflater.inflate(R.layout.view_profile, containerContent, false);
        profileRenderer = new ProfileRenderer(profileView);

        List<UiTabBar.Tab> tabs = new ArrayList<>();
        tabs.add(new UiTabBar.Tab(getString(R.string.tab_home), R.drawable.ic_home));
        tabs.add(new UiTabBar.Tab(getString(R.string.tab_profile), R.drawable.ic_profile));
        tabBar.setTabs(tabs);
        // Home is only the default; bindEvents may switch to profile from the startup route.
        tabBar.setSelectedIndex(TAB_HOME);
    }

    /**
     * Relies on the views and services created in bindViews being in place.
     */
    @Override
    protected void bindEvents() {
        tabBar.setOnTabSelectedListener(this::selectTab);
        String startupRoute = getIntent().getStringExtra(SplashActivity.EXTRA_ROUTE);
        // Only the exact route "profile" opens the profile tab; a missing or any other route opens
        // home.
        selectTab("profile".equals(startupRoute) ? TAB_PROFILE : TAB_HOME);
        // This runs after selectTab because selecting home renders nothing while homeData is still
        // null. This call fills homeData and draws it.
        loadHomeFromStartup();
        // If the user is already logged in, the saved mini-app is opened at once. Otherwise login
        // runs first, and completeDirectLogin replays the saved action.
        if (getIntent().getBooleanExtra(EXTRA_RESUME_MINIAPP_LOGIN, false)) {
            if (GlobalAppState.get().isLoggedIn()) {
                openPendingMiniapp();
            } else {
                startDirectLogin();
            }
        }
        if (getIntent().getBooleanExtra(EXTRA_LOGIN_AFTER_AUTH_EXPIRED, false)
                && !GlobalAppState.get().isLoggedIn()) {
            startLoginForAuthExpired();
        }
        if (getIntent().getBooleanExtra(EXTRA_AUTO_LOGIN, false)
                && !GlobalAppState.get().isLoggedIn()) {
            startDirectLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The profile view may be out of date after other screens change the shared state, so it
        // is redrawn whenever this screen comes back while the profile tab is visible.
        if (selectedTab == TAB_PROFILE) {
            renderProfile();
        }
    }

    /**
     * Tries each source in turn: initialized global state, then the local cache, then the network,
     * with the fallback home used when the network call fails.
     */
    private void loadHomeFromStartup() {
        GlobalAppState appState = GlobalAppState.get();
        if (appState.isInitialized() && appState.home() != null) {
            homeData = appState.home();
            vipStatus = appState.vip();
            renderHome();
            return;
        }
        homeData = homeService.getHomeFromCache();
        if (homeData != null) {
            renderHome();
            // The cached page is shown at once, and a silent fetch then replaces it with fresh
            // data.
            refreshHomeSilently();
            return;
        }
        handleActionSilent(() -> homeService.getHome(), home -> {
            homeData = home;
            GlobalAppState.get().setHome(home);
            renderHome();
        }, error -> {
            // On error the built-in fallback page is drawn so the home tab is never left empty; it
            // is not stored in global state.
            homeData = homeService.getFallbackHome();
            renderHome();
        });
    }

    private void refreshHomeSilently() {
        handleActionSilent(() -> homeService.getHome(), home -> {
            homeData = home;
            GlobalAppState.get().setHome(home);
            // When the profile tab is visible, only the data is stored; selectTab draws it when
            // the user returns to home.
            if (selectedTab == TAB_HOME) {
                renderHome();
            }
        });
    }

    private void renderHome() {
        homeRenderer.render(homeData, homeListener);
    }

    @Override
    protected void onAppError(AppException error) {
        // An expired session clears both the local and the global user data. The profile is
        // redrawn only if it is visible, and then login is started.
        if (error.isAuthExpired()) {
            vipStatus = null;
            GlobalAppState.get().clearUser();
            if (selectedTab == TAB_PROFILE) {
                renderProfile();
            }
            startLoginForAuthExpired();
            return;
        }
        Log.e(getClass().getSimpleName(), "app error", error);
        super.onAppError(error);
    }

    private void startLoginForAuthExpired() {
        // Skips the redirect when a login is already running or the screen is closing.
        if (loginRedirectInProgress || isFinishing()) {
            return;
        }
        // startDirectLogin 自行设置 loginRedirectInProgress
        startDirectLogin();
    }

    public void openFunctionItem(FunctionItem item) {
        if (item == null) {
            return;
        }
        // JumpDispatcher gets a callback that builds the mini-app descriptor from the item's url,
        // page, name, hash and signature, and gets startDirectLogin for targets that need a
        // session.
        JumpDispatcher.dispatch(this, this, (url, defaultPage) -> {
            WgtVersionInfo info = new WgtVersionInfo();
            info.url = url;
            info.name = item.name;
            info.defaultPage = defaultPage;
            info.sha256 = item.sha256;
            info.signature = item.signature;
            openMiniapp(info);
        }, item.type, item.url, item.defaultPage, pendingActionStore, this::startDirectLogin,
                item.name, item.sha256, item.signature);
    }

    private void openBanner(BannerItem item) {
        if (item == null) {
            return;
        }
        // Banners have no default page, so null is passed, and the title is used as the mini-app
        // name.
        JumpDispatcher.dispatch(this, this, (url, defaultPage) -> {
            WgtVersionInfo info = new WgtVersionInfo();
            info.url = url;
            info.name = item.title;
            info.sha256 = item.sha256;
            info.signature = item.signature;
            openMiniapp(info);
        }, item.type, item.url, null, pendingActionStore, this::startDirectLogin,
                item.title, item.sha256, item.signature);
    }

    public void selectTabByMarker(String page) {
        // The "member" marker opens the member screen rather than a tab, after JumpDispatcher
        // decides whether login is needed first.
        if ("member".equals(page)) {
            if (JumpDispatcher.requiresMemberLogin(page, GlobalAppState.get().isLoggedIn())) {
                startDirectLogin();
                return;
            }
            startActivity(new Intent(this, MemberActivity.class));
            return;
        }
        selectTab("profile".equals(page) ? TAB_PROFILE : TAB_HOME);
    }

    /**
     * The action is saved before login so that completeDirectLogin can open it through
     * openPendingMiniapp.
     */
    public void requestMiniappLogin(String actionType, String url, String defaultPage) {
        pendingActionStore.saveMiniappAction(actionType, url, defaultPage);
        startDirectLogin();
    }

    private void renderProfile() {
        // A null version means no mini-app package is installed, and the "not installed" label is
        // shown.
        String wgtVersion = wgtManager.wgtVersionName();
        if (wgtVersion == null) {
            wgtVersion = "未安装";
        }
        String appVersion = getHostVersion();
        if (!GlobalAppState.get().isLoggedIn()) {
            profileRenderer.renderLoggedOut(appVersion, wgtVersion, profileListener);
            return;
        }
        UserInfo user = GlobalAppState.get().user();
        // The global VIP status is preferred; the local copy is used only when the global one is
        // missing.
        VipStatus vip = GlobalAppState.get().vip();
        if (vip == null) {
            vip = vipStatus;
        }
        profileRenderer.renderLoggedIn(user, appVersion, wgtVersion, vip, profileListener);
        // 本地缺会员状态时静默补拉 vip-status（不弹窗）。
        if (vipStatus == null) {
            // When the status arrives, refreshVipStatus stores it and redraws, so the second pass
            // finds vipStatus set and does not fetch again.
            refreshVipStatus();
        }
        // 个人中心：进入时触发 on_enter 优惠券
        if (selectedTab == TAB_PROFILE) {
            showCurrentPageCoupons("on_enter", null);
        }
    }

    /**
     * Does nothing when logged out. A result both updates the local field and is saved globally,
     * and the profile is redrawn only while it is visible.
     */
    private void refreshVipStatus() {
        if (!GlobalAppState.get().isLoggedIn()) {
            return;
        }
        handleActionSilent(() -> vipService.getStatus(), status -> {
            vipStatus = status;
            saveVipToGlobal(status);
            if (selectedTab == TAB_PROFILE) {
                renderProfile();
            }
        });
    }

    private void startDirectLogin() {
        // Returns early while the screen is closing or a login is already pending. The flag is set
        // before openLogin so that a second call made meanwhile is ignored.
        if (isFinishing() || isDestroyed() || loginRedirectInProgress) {
            return;
        }
        loginRedirectInProgress = true;
        loginCoordinator.openLogin(this, null);
    }

    private void handleDirectLoginResult(JSONObject loginData) {
        // Both tokens default to empty. A value made only of spaces, such as "  ", trims to empty
        // and is rejected the same as a missing one.
        String accessToken = JsonValues.optString(loginData, "accessToken", "");
        String refreshToken = JsonValues.optString(loginData, "refreshToken", "");
        if (accessToken.trim().isEmpty() || refreshToken.trim().isEmpty()) {
            // A failed login also drops the saved mini-app action, so it is not replayed by a
            // later login.
            finishDirectLogin(false);
            UiToast.show(this, "登录凭证无效，请重试");
            return;
        }
        // When the login data has no user part, user is null and the session is saved with tokens
        // only.
        UserInfo user = UserInfo.fromLoginData(loginData) == null
                ? null
                : UserInfo.fromJson(UserInfo.fromLoginData(loginData));
        GlobalAppState.get().saveLoginResult(accessToken, refreshToken, user != null ? user.toJson() : null);
        GlobalAppState.get().setUser(user);
        completeDirectLogin();
    }

    private void completeDirectLogin() {
        // Takes the VIP status that login stored globally. The flag is cleared before the pending
        // mini-app opens, so a later login request is not blocked.
        vipStatus = GlobalAppState.get().vip();
        loginRedirectInProgress = false;
        openPendingMiniapp();
        if (selectedTab == TAB_PROFILE) {
            renderProfile();
        }
    }

    private void finishDirectLogin(boolean keepPendingAction) {
        // With false, the pending action is dropped. Either way the guard is cleared so login can
        // be tried again.
        loginRedirectInProgress = false;
        if (!keepPendingAction) {
            pendingActionStore.clear();
        }
    }

    private void resetDirectLoginState() {
        // Clears only the guard and leaves any pending action saved.
        loginRedirectInProgress = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For REQUEST_LOGIN, RESULT_OK completes the login. Any other result ends it and discards
        // the pending mini-app action.
        if (requestCode == LoginCoordinator.REQUEST_LOGIN) {
            // Note that this path relies on the login screen having already saved the session,
            // since no login data is read here.
            if (resultCode == RESULT_OK) {
                completeDirectLogin();
            } else {
                finishDirectLogin(false);
            }
        }
    }

    public void beginLogin() {
        startDirectLogin();
    }

    private void openPendingMiniapp() {
        // Consuming removes the saved action, so it opens at most once even if login completes
        // again.
        PendingActionStore.PendingMiniappAction pendingAction = pendingActionStore.consumeMiniappAction();
        if (pendingAction == null) {
            return;
        }
        WgtVersionInfo info = new WgtVersionInfo();
        info.url = pendingAction.url;
        info.defaultPage = pendingAction.defaultPage;
        info.name = pendingAction.name;
        info.sha256 = pendingAction.sha256;
        info.signature = pendingAction.signature;
        openMiniapp(info);
    }

    private void openMiniapp(WgtVersionInfo wgtVersionInfo) {
        if (wgtVersionInfo == null) {
            return;
        }
        // A descriptor whose app id is empty is ignored with no message.
        final String appId = wgtVersionInfo.appId();
        if (appId.isEmpty()) {
            return;
        }
        // Consent is tracked per app id. Choosing cancel leaves it ungranted, so the disclaimer
        // appears again the next time.
        if (!miniAppDisclaimerCoordinator.isGranted(appId)) {
            UiDialog.showChoice(
                    this,
                    "使用声明",
                    "本软件仅供娱乐，请合法使用。非法使用造成一切后果由使用者自行承担。\n同意后才能使用本软件。",
                    "取消",
                    null,
                    "同意",
                    () -> {
                        miniAppDisclaimerCoordinator.grant(appId);
                        startMiniapp(wgtVersionInfo);
                    }
            );
            return;
        }
        startMiniapp(wgtVersionInfo);
    }

    // 打开 wgt 前先检查相册权限，必要时引导授权。
    private void startMiniapp(WgtVersionInfo wgtVersionInfo) {
        // When a permission dialog is shown, opening stops here; onRequestPermissionsResult calls
        // this method again with the same descriptor.
        if (requestWgtMediaPermissionsIfNeeded(wgtVersionInfo)) {
            return;
        }
        // If the coordinator refuses this app id, nothing is opened.
        if (!miniAppCoordinator.begin(wgtVersionInfo.appId())) {
            return;
        }
        // The generation is read once, so the downloading and running marks both apply to this
        // open attempt.
        final long generation = miniAppCoordinator.generation();
        miniAppCoordinator.downloading(generation);
        wgtManager.open(wgtVersionInfo);
        miniAppCoordinator.running(generation);
    }

    // 返回 true 表示已触发授权弹窗，外层应中断当前打开流程。
    private boolean requestWgtMediaPermissionsIfNeeded(WgtVersionInfo wgtVersionInfo) {
        // Before Android M, permissions are granted at install time, so there is nothing to ask
        // for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        List<String> toRequest = new ArrayList<>();
        // Android 13 and later ask for images and video separately. For example, with images
        // granted and video not, only READ_MEDIA_VIDEO is requested. Older versions use
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED) {
                toRequest.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO)
                    != PackageManager.PERMISSION_GRANTED) {
                toRequest.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
        } else {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                toRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (toRequest.isEmpty()) {
            return false;
        }
        pendingWgtPermissionInfo = wgtVersionInfo;
        requestPermissions(toRequest.toArray(new String[0]), REQUEST_WGT_MEDIA_PERMISSIONS);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_WGT_MEDIA_PERMISSIONS) {
            return;
        }
        // The slot is read and cleared first, so a repeated callback finds null and does nothing.
        final WgtVersionInfo info = pendingWgtPermissionInfo;
        pendingWgtPermissionInfo = null;
        if (info == null) {
            return;
        }
        if (allPermissionsGranted(grantResults)) {
            startMiniapp(info);
            return;
        }
        // Rationale flags are read per permission after the denial. A null permissions array gives
        // an empty array, so no permanent denial is found and the toast is shown.
        boolean[] shouldShowRationale = new boolean[permissions == null ? 0 : permissions.length];
        for (int i = 0; i < shouldShowRationale.length; i++) {
            shouldShowRationale[i] = shouldShowRequestPermissionRationale(permissions[i]);
        }
        // For example, if video is denied with no rationale, the system will not show the dialog
        // again, so the user is sent to settings instead.
        if (hasPermanentDenial(grantResults, shouldShowRationale)) {
            UiDialog.showChoice(this, "需要相册权限", "系统已禁止再次弹出授权窗口，"
                    + "请前往系统设置开启相册权限。", "取消", null, "去设置", this::openMediaPermissionSettings);
            return;
        }
        UiToast.show(this, "未授权相册权限，无法打开小程序");
    }

    // 仅当所有请求的权限都已授予时才允许进入小程序；空数组也视为未通过。
    static boolean allPermissionsGranted(int[] grantResults) {
        // Android returns empty results when the request is interrupted, and that counts as not
        // granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // 未授权且不再显示说明的权限视为被永久拒绝，需引导用户去系统设置开启。
    static boolean hasPermanentDenial(int[] grantResults, boolean[] shouldShowRationale) {
        if (grantResults == null || shouldShowRationale == null) {
            return false;
        }
        // Only indexes present in both arrays are compared, so arrays of different lengths cannot
        // overrun.
        int count = Math.min(grantResults.length, shouldShowRationale.length);
        for (int i = 0; i < count; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !shouldShowRationale[i]) {
                return true;
            }
        }
        return false;
    }

    private void openMediaPermissionSettings() {
        // Opens the system app-details page for this package, where the user can enable the media
        // permissions by hand.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    private void selectTab(int index) {
        selectedTab = index;
        tabBar.setSelectedIndex(index);
        // The previous tab view is removed first because a view can have only one parent.
        containerContent.removeAllViews();
        if (index == TAB_PROFILE) {
            containerContent.addView(profileView);
            renderProfile();
        } else {
            containerContent.addView(homeView);
            // Home is drawn only once data has loaded; before that, loadHomeFromStartup does the
            // first draw.
            if (homeData != null) {
                renderHome();
            }
            // 首页进入：触发 on_enter 优惠券
            showCurrentPageCoupons("on_enter", null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // WgtManager is told the host is gone after the base class has finished its own teardown.
        wgtManager.onHostDestroy();
    }

    private String getHostVersion() {
        try {
            // Any lookup failure shows the build's version name instead.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return BuildConfig.VERSION_NAME;
        }
    }

    private void openWeb(String url) {
        // WebViewActivity reads the page address from the "url" extra.
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", url));
    }
}
