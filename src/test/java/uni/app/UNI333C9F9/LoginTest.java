/*
 * Drives the login screen under Robolectric against a BackendServer started fresh for each test.
 * The tests cover five paths: SMS-code login from the profile tab, the privacy-consent gate before
 * a code is sent, WeChat login, the carrier one-click page, and a pending mini-app that resumes
 * after login. The WechatApp shadow replaces the WeChat SDK's sendReq. When its static installed
 * flag is set, the request reports success so the app waits for an answer; otherwise the real
 * method runs. GlobalAppState is one shared instance, so setUp clears its user and home before
 * each test. The helpers open, loginByWechat, agree, authPage and type hold the steps the tests
 * repeat.
 */
package uni.app.UNI333C9F9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;
import static uni.app.UNI333C9F9.StartTest.click;
import static uni.app.UNI333C9F9.StartTest.visibleTexts;
import static uni.app.UNI333C9F9.StartTest.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mobile.auth.gatewayauth.LoginAuthActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stub.backend.BackendServer;
import uni.app.UNI333C9F9.privacy.PrivacyConsentCoordinator;
import uni.app.UNI333C9F9.privacy.PrivacyPolicyLinks;
import uni.app.UNI333C9F9.state.GlobalAppState;
import uni.app.UNI333C9F9.ui.WebViewActivity;
import uni.app.UNI333C9F9.wxapi.WXEntryActivity;

/** The login screen's five jobs, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginTest.WechatApp.class)
public class LoginTest {
    /**
     * Eleven digits, which the form accepts; a ten-digit prefix of it triggers the invalid-phone
     * toast, and the profile shows it masked as 138****8000.
     */
    private static final String PHONE = "13800138000";
    private BackendServer server;

    /** WeChat taking the request, for the steps that say it is installed; else the real SDK runs. */
    @Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10", isInAndroidSdk = false)
    public static class WechatApp {
        /**
         * Static so the tests and helpers can switch it without reaching the shadow instance;
         * setUp puts it back to false, and MemberTest sets it too.
         */
        static boolean installed;
        /**
         * The SDK object this shadow is attached to, needed to call that object's own sendReq.
         */
        @RealObject Object api;

        @Implementation
        protected boolean sendReq(BaseReq request) {
            // When installed is set this returns true without touching the SDK; otherwise the real
            // method's result decides, and wechatAnswerLogsIn expects that to end in the
            // cannot-start toast.
            return installed || reflector(Api.class, api).sendReq(request);
        }

        @ForType(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10")
        interface Api {
            @Direct boolean sendReq(BaseReq request);
        }
    }

    @Before
    public void setUp() {
        // A new server per test, stopped in tearDown, so codes and orders from one test never
        // reach another.
        server = BackendServer.start();
        GlobalAppState.get().clearUser(); // an earlier test's login outlives it
        GlobalAppState.get().setHome(null);
        // Reset here because a static value outlives the test that set it.
        WechatApp.installed = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void smsCodeFromProfileLogsIn() throws Exception {
        MainActivity main = StartTest.startToMain();
        // Pre-checked so the flow goes straight to the code form without a consent dialog.
        PrivacyConsentCoordinator.setLoginChecked(main, true);
        ((ViewGroup) main.findViewById(R.id.bottom_tabs)).getChildAt(1).performClick();
        click(main.getWindow().getDecorView(), "登录 / 注册");
        // The login is started for a result; the same intent is handed back to receiveResult at
        // the end.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Built from that intent so it is the very screen main asked for.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();

        // Ten digits are rejected before any request, so the server records no code.
        type(login, R.id.login_phone, "1380013800");
        login.findViewById(R.id.login_send_code).performClick();
        waitFor(() -> ShadowToast.showedToast("请输入正确的手机号"));
        type(login, R.id.login_phone, PHONE);
        login.findViewById(R.id.login_send_code).performClick();
        // The server records the last code it sent for each phone; this polls until the send
        // request has arrived.
        waitFor(() -> server.lastCode(PHONE) != null);
        String code = server.lastCode(PHONE);
        // Prefixing 9 gives a wrong code, so the server rejects it and the expired-or-wrong toast
        // shows.
        type(login, R.id.login_code, "9" + code);
        login.findViewById(R.id.login_submit).performClick();
        waitFor(() -> ShadowToast.showedToast("验证码错误或已过期"));
        type(login, R.id.login_code, code);
        login.findViewById(R.id.login_submit).performClick();

        // On success the screen finishes itself.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // A successful login also loads VIP status and the user's coupons before the screen
        // closes.
        assertTrue(GlobalAppState.get().isLoggedIn() && GlobalAppState.get().vip() != null
                && GlobalAppState.get().isUserCouponsLoaded());
        // Robolectric does not pass the result back by itself; once main receives RESULT_OK it
        // refreshes the profile to show the masked phone.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> visibleTexts(main.getWindow().getDecorView()).contains("138****8000"));
    }

    @Test
    public void consentDialogComesFirst() throws Exception {
        LoginActivity login = open(false);
        // The privacy link opens WebViewActivity with the privacy policy url as its extra.
        login.findViewById(R.id.login_privacy).performClick();
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(PrivacyPolicyLinks.PRIVACY, page.getStringExtra("url"));

        type(login, R.id.login_phone, PHONE);
        login.findViewById(R.id.login_send_code).performClick();
        // Still null: with the box unchecked, the send click stops at the consent dialog and never
        // reaches the server.
        assertNull(server.lastCode(PHONE));
        // Agreeing to the dialog with this title lets the pending send go on without a second
        // click.
        agree("\u8bf7\u5148\u540c\u610f\u534f\u8bae");
        waitFor(() -> server.lastCode(PHONE) != null);
        // One agreement does three things: it ticks the box, stores the login check and grants
        // app-wide privacy consent.
        assertTrue(((CheckBox) login.findViewById(R.id.login_consent)).isChecked()
                && PrivacyConsentCoordinator.isLoginChecked(login) && App.isPrivacyConsentGranted());
    }

    @Test
    public void wechatAnswerLogsIn() throws Exception {
        LoginActivity login = open(true);
        View wechat = login.findViewById(R.id.login_wechat);
        wechat.performClick();
        // Not installed, so the real SDK refuses the request; the toast shows and the button is
        // enabled again for another try.
        waitFor(() -> ShadowToast.showedToast("无法启动微信授权，请确认已安装微信"));
        assertTrue(wechat.isEnabled());

        loginByWechat(login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(GlobalAppState.get().isLoggedIn());
    }

    @Test
    public void oneClickThroughTheCarrierPage() throws Exception {
        LoginActivity login = open(true);
        View oneClick = login.findViewById(R.id.login_one_click);
        // The one-click button is shown only after an asynchronous step, so the test waits for it
        // before clicking.
        waitFor(oneClick::isShown);

        oneClick.performClick();
        LoginAuthActivity page = authPage(login);
        // Back on the carrier page cancels: the page finishes, the login screen stays, and its
        // button is ready for a second try.
        page.onBackPressed();
        assertTrue(page.isFinishing() && !login.isFinishing() && oneClick.isEnabled());

        oneClick.performClick();
        page = authPage(login);
        // Pressing the carrier page's button with that text completes the login and closes both
        // screens.
        click(page.getWindow().getDecorView(), "一键登录");
        waitFor(login::isFinishing);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(GlobalAppState.get().isLoggedIn());
    }

    @Test
    public void pendingMiniappContinuesAfterLogin() throws Exception {
        MainActivity main = StartTest.startToMain();
        PrivacyConsentCoordinator.setLoginChecked(main, true);
        // Tapping the home item while logged out sends the user to login for a result instead of
        // opening the mini-app.
        click(main.getWindow().getDecorView(), "示例小应用");
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), request.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        loginByWechat(login);

        // The pending mini-app goes on: its disclaimer, then the request for the image permissions.
        shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), null);
        // First the disclaimer is agreed, then the permission request must include
        // READ_MEDIA_IMAGES.
        agree("使用声明");
        waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_MEDIA_IMAGES));
    }

    /** Opens the login screen with its consent box as given; checked, privacy consent comes first. */
    private LoginActivity open(boolean boxChecked) {
        // Only the checked case grants app consent; the unchecked case does not revoke a grant
        // made earlier.
        if (boxChecked) {
            App.grantPrivacyConsent();
        }
        // Stored before the activity is built, so the checkbox reads it when the screen is
        // created.
        PrivacyConsentCoordinator.setLoginChecked(RuntimeEnvironment.getApplication(), boxChecked);
        // Built without an intent, so nothing is waiting for its result; tests read the result
        // code from its shadow.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** WeChat installed: the button sends the request and WeChat's answer reaches WXEntryActivity. */
    private static void loginByWechat(LoginActivity login) throws Exception {
        // From here on sendReq returns true, so the app waits for WeChat's answer instead of
        // showing the error.
        WechatApp.installed = true;
        login.findViewById(R.id.login_wechat).performClick();
        SendAuth.Resp answer = new SendAuth.Resp();
        // nanoTime makes the code distinct on each call.
        answer.code = "wechat-" + System.nanoTime();
        // The entry activity is only created, not set up; onResp is called directly, as WeChat's
        // callback would call it, and it passes the code on to the login.
        Robolectric.buildActivity(WXEntryActivity.class).get().onResp(answer);
        waitFor(login::isFinishing);
    }

    /** Agrees to the dialog on top, which must carry this title. */
    private static void agree(String title) {
        // The most recent alert dialog; asserting the title makes the test fail if some other
        // dialog is on top.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static LoginAuthActivity authPage(Activity login) {
        // Takes the next started activity, which the one-click press must have started.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginAuthActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginAuthActivity.class, next).setup().get();
    }

    /**
     * setText fires the field's text watchers just as typing would.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
