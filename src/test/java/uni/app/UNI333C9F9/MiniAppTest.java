/*
 * Opens the home item's mini-app under Robolectric and checks installing and reopening, bridge
 * events, the tab bar, the watermark and the profile's cache controls. Each setUp starts a
 * backend, grants privacy consent, logs in by WeChat through AuthService, and builds MainActivity.
 * It then waits until the home shows ITEM. Tests run in name order because the disclaimer grant
 * persists: test1 meets the disclaimer and installs the package, while later tests use
 * openFromHome, which agrees only if the grant is missing. nextRuntimeScreen polls the started
 * activities for DCUniMPActivity, and showScreen builds that activity and waits for its first
 * page.
 */
package uni.app.UNI333C9F9;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uni.app.UNI333C9F9.StartTest.click;
import static uni.app.UNI333C9F9.StartTest.find;
import static uni.app.UNI333C9F9.StartTest.visibleTexts;
import static uni.app.UNI333C9F9.StartTest.waitFor;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.dcloud.common.core.ui.TabBarWebview;
import io.dcloud.common.core.ui.TabBarWebviewMgr;
import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.unimp.DCUniMPActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;
import uni.app.UNI333C9F9.api.ApiClient;
import uni.app.UNI333C9F9.manager.WgtManager;
import uni.app.UNI333C9F9.model.FunctionItem;
import uni.app.UNI333C9F9.model.UserInfo;
import uni.app.UNI333C9F9.model.VipStatus;
import uni.app.UNI333C9F9.service.AuthService;
import uni.app.UNI333C9F9.state.GlobalAppState;

/** Mini-apps from the home item: install and open, bridge, tab bar, watermark, profile cache. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the disclaimer grant outlives a test
public class MiniAppTest {
    /**
     * Names the install folder apps/<id>/www and is the target of each bridge event.
     */
    private static final String APP_ID = "__UNI__STUB0001";
    private static final String ITEM = "示例小应用";

    private BackendServer server;
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        App.grantPrivacyConsent();
        // Logs in before MainActivity is built, so the home item opens without the login detour.
        JSONObject login = new AuthService(ApiClient.getInstance()).loginByWechat("miniapp-test");
        GlobalAppState.get().saveLoginResult(login.getString("accessToken"),
                login.getString("refreshToken"), UserInfo.fromLoginData(login));
        GlobalAppState.get().setHome(null); // an earlier test's home names its own server
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home content arrives asynchronously; the tests start only once the item is visible.
        waitFor(() -> visibleTexts(main.getWindow().getDecorView()).contains(ITEM));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void test1OpenFromHomeInstallsThenHitsCache() throws Exception {
        click(main.getWindow().getDecorView(), ITEM);
        clickDialog("同意");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Setting the rationale flag to true before denying means the app sees a denial it may
        // still ask about again.
        for (String permission : request.requestedPermissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        // Both requested permissions are denied, one result for each.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast("未授权相册权限，无法打开小程序"));

        // Once granted, a second tap skips both the request and the already-agreed disclaimer.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        click(main.getWindow().getDecorView(), ITEM);
        Intent intent = nextRuntimeScreen();
        // The downloaded package has been unpacked under the app's files directory.
        assertTrue(new File(app.getFilesDir(), "apps/" + APP_ID + "/www/pages/index/index.html").isFile());
        // A non-alert dialog holding ITEM's text served as the progress dialog and is closed by
        // the time the screen starts.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> !(d instanceof AlertDialog)
                && !d.isShowing() && find(d.getWindow().getDecorView(), ITEM) != null)); // the progress
        DCUniMPActivity screen = showScreen(intent);
        assertEquals("pages/index/index", screen.currentPage());

        // While it runs it is brought to the front.
        click(main.getWindow().getDecorView(), ITEM);
        // A second tap while the mini-app runs reorders the existing screen to the front instead
        // of starting a new one.
        assertTrue((nextRuntimeScreen().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // A package url with no folder names no mini-app: nothing opens, not even the disclaimer.
        int dialogs = ShadowDialog.getShownDialogs().size();
        main.openFunctionItem(item(server.baseUrl() + "/1.0.0.wgt"));
        // No new dialog was shown, so the url was rejected before the disclaimer.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // An ftp url passes the disclaimer but fails as an invalid download address.
        main.openFunctionItem(item("ftp://cdn.example/miniapp/__UNI__BAD/1.0.0.mini.enc"));
        clickDialog("同意");
        waitFor(() -> ShadowToast.showedToast("小应用下载地址无效"));
        // A folder name of ".." is refused as an invalid mini-app address.
        main.openFunctionItem(item(server.baseUrl() + "/miniapp/../1.0.0.mini.enc")); // the id ".."
        clickDialog("同意");
        waitFor(() -> ShadowToast.showedToast("小应用地址无效"));
        // This id has no package on the server, so the download fails.
        main.openFunctionItem(item(server.baseUrl() + "/miniapp/__UNI__GONE/1.0.0.mini.enc"));
        waitFor(() -> true);
        // Only the agreement runs; the download then fails before the main thread shows the progress.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Gives the background download time to fail before the test waits for the error toast.
        Thread.sleep(500);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("打开失败: "));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> !(d instanceof AlertDialog)
                && d.isShowing())); // the progress is gone

        // Closed, it opens again from the installed files: nothing is downloaded.
        screen.finish();
        // With the server stopped nothing can be downloaded, so a successful open proves the
        // installed files were used.
        server.stop();
        click(main.getWindow().getDecorView(), ITEM);
        assertEquals("pages/index/index", showScreen(nextRuntimeScreen()).currentPage());
    }

    @Test
    public void test2BridgeEvents() throws Exception {
        DCUniMPActivity screen = openFromHome();
        List<Object> answers = new ArrayList<>();
        DCUniMPSDK sdk = DCUniMPSDK.getInstance();
        // Feedback opens the customer-service url, an unknown event answers unsupported, and quit
        // closes the screen.
        sdk.sendNativeEvent(APP_ID, "wgt/feedback", null, answers::add);
        sdk.sendNativeEvent(APP_ID, "wgt/unknown", null, answers::add);
        sdk.sendNativeEvent(APP_ID, "wgt/quit", null, answers::add);
        waitFor(() -> answers.size() == 3);
        Intent service = shadowOf(app).getNextStartedActivity();
        assertEquals(WgtManager.CUSTOMER_SERVICE_URL, service.getDataString());
        assertTrue(screen.isFinishing());

        sdk.sendNativeEvent(APP_ID, "wgt/clear-cache", null, answers::add);
        waitFor(() -> answers.size() == 4);
        // The answers arrive in the order the events were sent.
        assertEquals(List.of("accepted", "unsupported", "accepted", "ok"), answers);
        // Clearing the cache removes the unpacked www folder.
        assertFalse(new File(app.getFilesDir(), "apps/" + APP_ID + "/www").exists());
    }

    @Test
    public void test3TabBarShowsOnTabPagesOnly() throws Exception {
        DCUniMPActivity screen = openFromHome();
        TabBarWebview tabBar = TabBarWebviewMgr.getInstance().getLaunchTabBar();
        assertTrue(tabBar.isVisible());
        // A page outside the tab list hides the tab bar, and going back shows it again.
        screen.navigateTo("pages/index/detail?id=1");
        assertFalse(tabBar.isVisible());
        screen.navigateBack();
        assertTrue(tabBar.isVisible());
        // Pressing the tab labelled 我的 switches to the me page and keeps the bar visible.
        click(tabBar, "我的");
        assertEquals("pages/me/me", screen.currentPage());
        assertTrue(tabBar.isVisible());
    }

    @Test
    public void test4WatermarkUntilVipActive() throws Exception {
        DCUniMPActivity screen = openFromHome();
        assertTrue(visibleTexts(screen.getWindow().getDecorView()).contains("开通会员去除水印"));
        VipStatus vip = new VipStatus();
        // An expiry far in the future makes the status active, which removes the watermark.
        vip.vipExpireAt = "2099-12-31 00:00:00";
        App.notifyVipStatusChanged(app, GlobalAppState.get().user().id, vip);
        waitFor(() -> !visibleTexts(screen.getWindow().getDecorView()).contains("开通会员去除水印"));
    }

    @Test
    public void test5ProfileVersionAndCacheClearing() throws Exception {
        DCUniMPActivity screen = openFromHome();
        ((ViewGroup) main.findViewById(R.id.bottom_tabs)).getChildAt(1).performClick();
        View profile = main.getWindow().getDecorView();
        assertTrue(visibleTexts(profile).contains("小应用版本 1.0.0"));

        click(profile, "清理小应用缓存");
        clickDialog("确认清理");
        waitFor(() -> ShadowToast.showedToast("小应用缓存已清理"));
        // Clearing the cache also closes the running mini-app screen.
        assertTrue(screen.isFinishing());
        assertFalse(new File(app.getFilesDir(), "apps/" + APP_ID + "/www").exists());

        click(profile, "清理小应用缓存");
        // A second clear finds nothing and says so at once, without a dialog.
        assertEquals("暂无小应用缓存", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the home item with the media permissions granted and shows the runtime screen. */
    private DCUniMPActivity openFromHome() throws Exception {
        // Granted beforehand so the tap goes straight on without a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO);
        // Checked before the tap, because an earlier test may already have granted it.
        boolean disclaimer = !App.miniAppDisclaimerCoordinator().isGranted(APP_ID);
        click(main.getWindow().getDecorView(), ITEM);
        if (disclaimer) {
            clickDialog("同意");
        }
        return showScreen(nextRuntimeScreen());
    }

    private Intent nextRuntimeScreen() throws Exception {
        // A one-element array so the lambda can store the intent it finds.
        Intent[] next = new Intent[1];
        // Each poll takes one started activity off the queue; ones without a component or of
        // another class are dropped.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent() != null
                && DCUniMPActivity.class.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }

    private static DCUniMPActivity showScreen(Intent intent) throws Exception {
        DCUniMPActivity screen = Robolectric.buildActivity(DCUniMPActivity.class, intent).setup().get();
        // currentPage is null until the first page has loaded.
        waitFor(() -> screen.currentPage() != null);
        return screen;
    }

    private static FunctionItem item(String url) {
        FunctionItem item = new FunctionItem();
        item.type = "miniapp";
        item.url = url;
        item.defaultPage = "pages/index/index";
        return item;
    }

    /** Clicks the showing dialog button with that text. */
    private static void clickDialog(String text) throws Exception {
        Button[] button = new Button[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Only the positive button of a showing alert dialog is compared.
                Button b = dialog instanceof AlertDialog && dialog.isShowing()
                        ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
                // contentEquals compares against the CharSequence the button returns; if several
                // dialogs match, the last one wins.
                if (b != null && text.contentEquals(b.getText())) {
                    button[0] = b;
                }
            }
            return button[0] != null;
        });
        button[0].performClick();
        waitFor(() -> true);
    }
}
