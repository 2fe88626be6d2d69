/*
 * Exercises the member centre, coupon popups and payment against a BackendServer started per test,
 * with the main looper in PAUSED mode. In that mode, posted main-thread tasks wait until the
 * looper is advanced. Most tests log in through AuthService and GlobalAppState directly;
 * couponPopups uses the login screen because it checks that coupons are prefetched. Payment tests
 * select the quarter tier and the profile coupon through openMemberWithCoupon. awaitOrder then
 * reads MemberActivity's private paymentCoordinator to get the new order id, and orderStatus asks
 * the server about that order. The dialog helpers popup, title, shownWithTitle and press read
 * Robolectric's record of shown dialogs.
 */
package uni.app.UNI333C9F9;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uni.app.UNI333C9F9.StartTest.visibleTexts;
import static uni.app.UNI333C9F9.StartTest.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;
import uni.app.UNI333C9F9.api.ApiClient;
import uni.app.UNI333C9F9.model.VipStatusStore;
import uni.app.UNI333C9F9.payment.PaymentCoordinator;
import uni.app.UNI333C9F9.service.AuthService;
import uni.app.UNI333C9F9.service.VipService;
import uni.app.UNI333C9F9.shell.RechargeCouponSuppression;
import uni.app.UNI333C9F9.state.GlobalAppState;
import uni.app.UNI333C9F9.wechat.WechatPayManager;
import uni.app.UNI333C9F9.wechat.WechatPayResult;

/** Member centre, coupon popups and payment against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MemberTest {
    /**
     * The same number LoginTest uses, so the profile shows the same masked form.
     */
    private static final String PHONE = "13800138000";
    private BackendServer server;

    @Before
    public void setUp() {
        server = BackendServer.start();
        GlobalAppState.get().clearUser();
        // Releases any pending payment callback an earlier test left behind before this test pays.
        WechatPayManager.releasePendingCallback();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void memberCentre() throws Exception {
        // Logged out: the page hands over to the login, which returns to the profile.
        MemberActivity out = Robolectric.buildActivity(MemberActivity.class).setup().get();
        // Logged out, the member page finishes at once and starts main with startup_route set to
        // profile.
        assertTrue(out.isFinishing());
        var route = shadowOf(out).getNextStartedActivity();
        assertEquals("profile", route.getStringExtra("startup_route"));
        // Built from that route, main selects the profile tab (child 1) and starts the login for a
        // result.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, route).setup().get();
        assertTrue(((ViewGroup) main.findViewById(R.id.bottom_tabs)).getChildAt(1).isSelected());
        var login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Logs in through the services rather than the screen, then feeds RESULT_OK back to main.
        login();
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        waitFor(() -> texts(main).contains("138****8000") && texts(main).contains("退出登录"));

        // Logged in: tiers, status and the user's own coupons.
        new VipService(ApiClient.getInstance()).claimAllCoupons("profile", "on_enter");
        MemberActivity member = openMember();
        // texts joins the visible texts with newlines; passing it as the assertion message shows
        // the whole page when a check fails.
        String shown = texts(member);
        assertTrue(shown, shown.contains("月卡会员") && shown.contains("季卡会员") && shown.contains("未开通会员")
                && shown.contains("个人中心专享券"));
        member.findViewById(R.id.member_agreement).performClick();
        // The agreement link opens a page whose url extra must be this fixed address.
        assertEquals("https://static.membership.example/articles/huiyuanfuwu.html",
                shadowOf(member).getNextStartedActivity().getStringExtra("url"));

        // An empty tier list, as the start-up stores it when the server lists none: retry page.
        GlobalAppState.get().setVipTiers(new ArrayList<>());
        MemberActivity empty = Robolectric.buildActivity(MemberActivity.class).setup().get();
        waitFor(() -> texts(empty).contains("会员套餐暂不可用，请稍后重试"));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.member_retry).getVisibility());
    }

    @Test
    public void couponPopups() throws Exception {
        // Logging in on the login screen prefetches the coupons.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_phone)).setText(PHONE);
        ((TextView) login.findViewById(R.id.login_consent)).performClick();
        login.findViewById(R.id.login_send_code).performClick();
        // Agrees only if a dialog is actually showing, so the test works whether or not consent
        // was granted earlier.
        if (popup() != null) press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> server.lastCode(PHONE) != null);
        ((EditText) login.findViewById(R.id.login_code)).setText(server.lastCode(PHONE));
        login.findViewById(R.id.login_submit).performClick();
        waitFor(login::isFinishing);
        // The login itself sets the prefetched flag before the screen finishes.
        assertTrue(GlobalAppState.get().isCouponsPrefetched());

        // Home and profile each offer their on_enter coupon once; closed on home, claimed on profile.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "首页新人券".equals(title()));
        // Exactly one home popup so far.
        assertEquals(1, shownWithTitle("首页新人券"));
        // The negative button closes the popup without claiming it.
        press(DialogInterface.BUTTON_NEGATIVE);
        main.selectTabByMarker("profile");
        waitFor(() -> "个人中心专享券".equals(title()));
        press(DialogInterface.BUTTON_POSITIVE);
        // Claiming on the profile tab marks coupon 201 as seen in GlobalAppState.
        waitFor(() -> GlobalAppState.get().isCouponSeen(201));
        // Entering home again offers its closed coupon again.
        main.selectTabByMarker("home");
        waitFor(() -> "首页新人券".equals(title()));
        // The count rises to two: the closed home coupon was offered again, while the claimed
        // profile one was not.
        assertEquals(2, shownWithTitle("首页新人券"));
        press(DialogInterface.BUTTON_NEGATIVE);

        // Member centre: claiming its on_enter coupon lists it with the profile one.
        MemberActivity member = openMember();
        waitFor(() -> "年卡专享券".equals(title()));
        press(DialogInterface.BUTTON_POSITIVE);
        // The row text shows the profile coupon at 8.5折 and marked as selected, next to the newly
        // claimed member coupon.
        waitFor(() -> texts(member).contains("年卡专享券") && texts(member).contains("个人中心专享券  8.5折  已选"));

        // Back shows the on_back coupon first; once closed, it is not offered again on back.
        member.onBackPressed();
        waitFor(() -> "会员挽留券".equals(title()));
        // Back does not leave the page while the retention popup is showing.
        assertFalse(member.isFinishing());
        press(DialogInterface.BUTTON_NEGATIVE);
        member.onBackPressed();
        waitFor(member::isFinishing);
        // Still one: the second back finished the page without offering the closed coupon again.
        assertEquals(1, shownWithTitle("会员挽留券"));
    }

    @Test
    public void wechatPayCannotStartHere() throws Exception {
        // No WechatApp shadow here, so the real SDK's sendReq refuses the payment.
        MemberActivity member = openMemberWithCoupon();
        member.findViewById(R.id.member_open).performClick();
        // The order exists before the launch fails, and the failure then cancels it on the server.
        long orderId = awaitOrder(member);
        waitFor(() -> ShadowToast.showedToast("无法启动微信支付"));
        assertEquals("cancelled", orderStatus(orderId));
    }

    @Test
    @Config(shadows = LoginTest.WechatApp.class)
    public void wechatPayPollsUntilBillingSaysPaid() throws Exception {
        // Installed, so the pay request is accepted and the page waits for the payment result.
        LoginTest.WechatApp.installed = true;
        MemberActivity member = openMemberWithCoupon();
        member.findViewById(R.id.member_open).performClick();
        long orderId = awaitOrder(member);
        // WeChat's answer, as WXPayEntryActivity passes it on for ERR_OK.
        WechatPayManager.complete(WechatPayResult.success());
        // The two-argument waitFor returns false if the toast does not show within 2500 ms;
        // WeChat's success alone must not grant membership while the server still calls the order
        // unpaid.
        assertFalse(waitFor(() -> ShadowToast.showedToast("开通成功"), 2500));
        assertEquals("unpaid", orderStatus(orderId));
        // Once the server says paid, the page's next check finds it and reports success.
        server.markOrderPaid(orderId);
        waitFor(() -> ShadowToast.showedToast("开通成功"));
        // The quarter tier now has an expiry date and the chosen coupon is marked as used.
        waitFor(() -> texts(member).contains("季卡会员 · 有效期至")
                && texts(member).contains("个人中心专享券  8.5折  已使用"));
        var app = RuntimeEnvironment.getApplication();
        // The active status is persisted, not only shown on the page.
        assertTrue(VipStatusStore.loadLatest(app).isActive());
        // Some sent broadcast must carry the VIP-status-changed action with active set to true.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "uni.app.UNI333C9F9.ACTION_VIP_STATUS_CHANGED".equals(i.getAction())
                        && i.getBooleanExtra("active", false)));
        // After a purchase, recharge coupons are suppressed for this user.
        assertTrue(RechargeCouponSuppression.isSuppressed(app, GlobalAppState.get().user().id));

        // A user cancel in WeChat cancels the next order.
        member.findViewById(R.id.member_open).performClick();
        long next = awaitOrder(member);
        WechatPayManager.complete(WechatPayResult.cancelled());
        waitFor(() -> ShadowToast.showedToast("已取消微信支付"));
        // A cancel answer marks the order cancelled on the server too.
        assertEquals("cancelled", orderStatus(next));
    }

    @Test
    public void alipayUnfinishedCancelsAndSecondTapWaits() throws Exception {
        MemberActivity member = openMemberWithCoupon();
        // Switches the payment method to Alipay before opening.
        member.findViewById(R.id.member_pay_alipay).performClick();
        member.findViewById(R.id.member_open).performClick();
        member.findViewById(R.id.member_open).performClick();
        // Checked with no wait: the second tap is refused at once while the first payment is still
        // running.
        assertTrue(ShadowToast.showedToast("支付正在进行，请稍候"));
        long orderId = awaitOrder(member);
        // Alipay cannot complete here, so the page reports it unfinished and cancels the order.
        waitFor(() -> ShadowToast.showedToast("支付宝支付未完成"));
        assertEquals("cancelled", orderStatus(orderId));
    }

    /** Logs in through the app's own services with the code the server sent. */
    private void login() {
        AuthService auth = new AuthService(ApiClient.getInstance());
        auth.sendCode(PHONE);
        // sendCode and loginByCode return their results directly, so the code is read with no
        // waiting.
        JSONObject data = auth.loginByCode(PHONE, server.lastCode(PHONE));
        // optString gives an empty string rather than throwing when a key is absent.
        GlobalAppState.get().saveLoginResult(data.optString("accessToken"),
                data.optString("refreshToken"), data.optJSONObject("userInfo"));
    }

    private static MemberActivity openMember() throws Exception {
        MemberActivity member = Robolectric.buildActivity(MemberActivity.class).setup().get();
        // The tier rows are filled asynchronously; once any row exists, the page is ready for
        // clicks.
        waitFor(() -> ((ViewGroup) member.findViewById(R.id.member_tiers)).getChildCount() > 0);
        return member;
    }

    /** Logged in with a coupon for every tier; chooses the quarter tier and that coupon. */
    private MemberActivity openMemberWithCoupon() throws Exception {
        login();
        new VipService(ApiClient.getInstance()).claimAllCoupons("profile", "on_enter");
        MemberActivity member = openMember();
        row(member.findViewById(R.id.member_tiers), "季卡会员").performClick();
        row(member.findViewById(R.id.member_coupons), "个人中心专享券").performClick();
        // The button price changes with the selected tier and coupon, so this one check confirms
        // both clicks took effect.
        assertEquals("立即开通 ¥38.25", ((TextView) member.findViewById(R.id.member_open)).getText().toString());
        return member;
    }

    private static View row(View list, String prefix) {
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Casts every child to TextView and returns the first one whose text begins with the
            // prefix.
            if (((TextView) group.getChildAt(i)).getText().toString().startsWith(prefix)) return group.getChildAt(i);
        }
        // Fails the test when no row matches, rather than returning null.
        throw new AssertionError("no row " + prefix);
    }

    /** Steps the main looper one task at a time until the page holds its new order. */
    private static long awaitOrder(MemberActivity member) throws Exception {
        // Looked up by its private field name, so renaming that field breaks this helper.
        var field = MemberActivity.class.getDeclaredField("paymentCoordinator");
        field.setAccessible(true);
        PaymentCoordinator payments = (PaymentCoordinator) field.get(member);
        var looper = shadowOf(getMainLooper());
        // Gives up after ten seconds of wall time.
        long end = System.currentTimeMillis() + 10_000;
        while (payments.session() == null) {
            assertTrue("no order created", System.currentTimeMillis() < end);
            // When the looper is idle, the order request is still pending elsewhere, so the helper
            // sleeps briefly; otherwise it runs a single task and checks the session again
            // straight away.
            if (looper.isIdle()) Thread.sleep(10);
            else looper.runOneTask();
        }
        return payments.session().orderId;
    }

    private static String orderStatus(long orderId) {
        // syncWechatPayment is also used for the Alipay order; only the status field is read.
        return new VipService(ApiClient.getInstance()).syncWechatPayment(orderId).status;
    }

    private static AlertDialog popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is not an alert or has already closed.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static String title() {
        return title(popup());
    }

    private static String title(Dialog dialog) {
        // String.valueOf turns a missing title into the text "null" rather than throwing.
        return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getTitle()) : null;
    }

    private static long shownWithTitle(String title) {
        // Counts every dialog ever shown in this test, closed ones included, so repeated offers
        // add up.
        return ShadowDialog.getShownDialogs().stream().filter(d -> title.equals(title(d))).count();
    }

    private static void press(int which) throws Exception {
        AlertDialog dialog = popup();
        assertTrue("no dialog", dialog != null);
        dialog.getButton(which).performClick();
        // Waits for the dialog to close, so the next popup() call does not return it again.
        waitFor(() -> !dialog.isShowing());
    }

    private static String texts(Activity activity) {
        // Only texts under the content view, not the whole window.
        return String.join("\n", visibleTexts(activity.findViewById(android.R.id.content)));
    }
}
