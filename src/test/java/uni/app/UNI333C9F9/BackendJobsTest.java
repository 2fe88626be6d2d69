/*
 * Robolectric tests that drive the real activities and services against a local BackendServer,
 * started fresh for each test with the global user cleared. They check where each home item leads
 * and that home data survives a server outage. They also check that attribution activates once,
 * and cover the profile tab logged out and logged in, including logout and account deletion. The
 * last test covers token refresh and its failure. StartTest helpers start the app up to
 * MainActivity, find views by text and poll until background work is done.
 */
package uni.app.UNI333C9F9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uni.app.UNI333C9F9.StartTest.click;
import static uni.app.UNI333C9F9.StartTest.startToMain;
import static uni.app.UNI333C9F9.StartTest.visibleTexts;
import static uni.app.UNI333C9F9.StartTest.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;
import uni.app.UNI333C9F9.api.ApiClient;
import uni.app.UNI333C9F9.service.AuthService;
import uni.app.UNI333C9F9.state.GlobalAppState;
import uni.app.UNI333C9F9.ui.WebViewActivity;

/** Home, attribution, profile and session against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    private BackendServer server;

    @Before
    public void setUp() {
        // A new server per test gives counters such as activateCalls and the sent codes a fresh
        // start.
        server = BackendServer.start();
        // Clearing the user means no test inherits a session left by another.
        GlobalAppState.get().clearUser();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeFromServerRoutesItemsAndIsCached() throws Exception {
        MainActivity main = startToMain();
        assertTrue(texts(main).containsAll(List.of("开通会员，畅享全部功能", "示例小应用", "帮助中心", "快应用")));

        // clickToStart returns the next started intent, so each check names the activity a home
        // item opens.
        assertEquals(LongImageActivity.class.getName(), clickToStart(main, "长图拼接").getComponent().getClassName());
        assertEquals(GridCropActivity.class.getName(), clickToStart(main, "九宫格切图").getComponent().getClassName());
        Intent web = clickToStart(main, "帮助中心");
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The help item's URL is built from the server's base URL.
        assertEquals(server.baseUrl() + "/articles/help.html", web.getStringExtra("url"));
        // "快应用" starts nothing and only shows a toast.
        click(main.getWindow().getDecorView(), "快应用");
        assertEquals("功能未配置", ShadowToast.getTextOfLatestToast());
        // The member item leads to LoginActivity because setUp left nobody logged in.
        assertEquals(LoginActivity.class.getName(), clickToStart(main, "会员中心").getComponent().getClassName());
        click(main.getWindow().getDecorView(), "个人中心");
        assertTrue(texts(main).contains("清理小应用缓存"));

        // With the server stopped, a fresh start must still show "示例小应用". That can only come from
        // home data kept by the earlier start.
        server.stop();
        assertTrue(texts(startToMain()).contains("示例小应用"));
    }

    @Test
    public void firstStartActivatesAttributionOnceAndLaterRequestsCarryIt() throws Exception {
        // A fixed ANDROID_ID gives the device one identity across both starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        startToMain();
        // Activation runs in the background, so the test polls until an attribution id exists.
        waitFor(() -> App.getUserAttributionId() > 0);
        startToMain();
        // The second start must not activate again: one call in total.
        assertEquals(1, server.activateCalls());
        // The id is expected among the headers the server recorded on later requests.
        assertTrue(server.attributionHeaders().contains(String.valueOf(App.getUserAttributionId())));
    }

    @Test
    public void profileLoggedOutLoggedInLogoutAndDeleteAccount() throws Exception {
        MainActivity main = startToMain();
        // Index 1 of the bottom tabs is the profile tab.
        tab(main, 1);
        List<String> texts = texts(main);
        // The full text list is the failure message, to show what was on screen.
        assertTrue(texts.toString(), texts.containsAll(List.of("未登录", "App 版本 1.3.0")));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("小应用版本 ")));
        // The profile links are fixed URLs, not built from the server base URL.
        assertEquals("https://static.app.example/articles/yinsizhengce.html", clickToStart(main, "隐私政策").getStringExtra("url"));
        assertEquals("https://static.app.example/articles/user.html", clickToStart(main, "用户协议").getStringExtra("url"));
        assertEquals("https://static.app.example/articles/about.html", clickToStart(main, "关于我们").getStringExtra("url"));
        // "联系客服" starts a generic ACTION_VIEW intent instead of an app activity.
        assertEquals(Intent.ACTION_VIEW, clickToStart(main, "联系客服").getAction());

        long id = login("13800000001");
        // The tab is reopened so the profile is rebuilt for the logged-in user.
        tab(main, 1);
        // Membership status loads in the background; the profile only shows "未开通会员" after it
        // arrives.
        waitFor(() -> GlobalAppState.get().vip() != null);
        // The phone number appears masked, with the middle four digits starred.
        assertTrue(texts(main).containsAll(List.of("138****0001", "ID: " + id, "未开通会员")));
        click(main.getWindow().getDecorView(), "退出登录");
        assertFalse(GlobalAppState.get().isLoggedIn());
        assertTrue(texts(main).contains("未登录"));

        // Logging in again with the same number must return the same account id.
        assertEquals(id, login("13800000001"));
        tab(main, 1);
        waitFor(() -> GlobalAppState.get().vip() != null);
        click(main.getWindow().getDecorView(), "注销账号");
        // The account deletion confirm is a plain AlertDialog, found as the latest one shown.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认注销", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith("且无法恢复。确定继续吗？"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes in the background before the user is cleared.
        waitFor(() -> !GlobalAppState.get().isLoggedIn());
        assertTrue(texts(main).contains("未登录"));
        // The server anonymised the account, so the number now signs up afresh.
        assertNotEquals(id, login("13800000001"));
    }

    @Test
    public void expiredTokenRefreshesOnceAndFailedRefreshOpensLogin() throws Exception {
        // Logging in before any start leaves a saved session for MainActivity to pick up.
        long id = login("13900000002");
        String oldToken = GlobalAppState.get().getAccessToken();
        // Expiring the tokens on the server forces the start to refresh them.
        server.expireAccessTokens();
        MainActivity main = startToMain();
        assertTrue(GlobalAppState.get().isLoggedIn());
        // A new access token for the same user id, and no login screen, shows that the refresh
        // succeeded.
        assertNotEquals(oldToken, GlobalAppState.get().getAccessToken());
        assertEquals(id, GlobalAppState.get().user().id);
        assertFalse(isLogin(shadowOf(main).getNextStartedActivity()));

        // The session ends on the server (as from another device): refresh fails too.
        new AuthService(ApiClient.getInstance()).logout();
        // With the server session gone, the refresh fails, so the user is cleared and
        // LoginActivity is started.
        main = startToMain();
        assertFalse(GlobalAppState.get().isLoggedIn());
        assertTrue(isLogin(shadowOf(main).getNextStartedActivity()));
    }

    /** Logs in through the app's AuthService with the code the stand-in sent, as LoginActivity would. */
    private long login(String phone) {
        AuthService auth = new AuthService(ApiClient.getInstance());
        auth.sendCode(phone);
        // lastCode returns the verification code the server recorded for this phone on sendCode.
        JSONObject data = auth.loginByCode(phone, server.lastCode(phone));
        // Saving the result makes the global state logged in, just as a login screen would.
        GlobalAppState.get().saveLoginResult(data.optString("accessToken"), data.optString("refreshToken"),
                data.optJSONObject("userInfo"));
        return data.optJSONObject("userInfo").optLong("id");
    }

    /**
     * A null intent, meaning nothing was started, counts as not the login screen.
     */
    private static boolean isLogin(Intent intent) {
        return intent != null && LoginActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    private static List<String> texts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    private static void tab(MainActivity main, int index) {
        ((ViewGroup) main.findViewById(R.id.bottom_tabs)).getChildAt(index).performClick();
    }

    /**
     * The click comes first so that getNextStartedActivity returns the intent that click produced.
     */
    private static Intent clickToStart(Activity activity, String text) throws InterruptedException {
        click(activity.getWindow().getDecorView(), text);
        return shadowOf(activity).getNextStartedActivity();
    }
}
