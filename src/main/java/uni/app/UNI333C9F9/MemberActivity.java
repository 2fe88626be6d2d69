/*
 * Shows membership tiers, the user's VIP status and coupons, and runs the purchase of a tier.
 * loadMember reads tiers, status and coupons from GlobalAppState, fetches any that are missing
 * through VipService, writes them back to the cache, and hands them to MemberRenderer. A tap on
 * open goes through the listener: create the order and payment params, launch the Alipay or WeChat
 * SDK, then poll the server until the order is paid. PaymentCoordinator goes through beginCreate,
 * created, awaitingConfirmation and then succeeded or failed, followed by reset. The poll is tied
 * to the current attempt by pendingNativePaymentOrderId, paymentStatusCheckStarted and
 * paymentCheckGeneration, and finishPaymentFailure and onDestroy bump the generation so a stale
 * poll drops its result.
 */
package uni.app.UNI333C9F9;

import android.content.Intent;

import java.util.List;

import uni.app.UNI333C9F9.alipay.AlipayPayManager;
import uni.app.UNI333C9F9.api.ApiClient;
import uni.app.UNI333C9F9.base.AsyncActionState;
import uni.app.UNI333C9F9.base.BaseActivity;
import uni.app.UNI333C9F9.base.BaseViewModel;
import uni.app.UNI333C9F9.exception.AppException;
import uni.app.UNI333C9F9.model.PaymentParams;
import uni.app.UNI333C9F9.model.UserInfo;
import uni.app.UNI333C9F9.model.VipCoupon;
import uni.app.UNI333C9F9.model.VipOrder;
import uni.app.UNI333C9F9.model.VipStatus;
import uni.app.UNI333C9F9.model.VipTier;
import uni.app.UNI333C9F9.payment.PaymentCoordinator;
import uni.app.UNI333C9F9.payment.PaymentSession;
import uni.app.UNI333C9F9.service.VipService;
import uni.app.UNI333C9F9.shell.RechargeCouponSuppression;
import uni.app.UNI333C9F9.state.GlobalAppState;
import uni.app.UNI333C9F9.ui.MemberRenderer;
import uni.app.UNI333C9F9.ui.RechargeGuards;
import uni.app.UNI333C9F9.ui.UiToast;
import uni.app.UNI333C9F9.ui.WebViewActivity;
import uni.app.UNI333C9F9.wechat.WechatPayManager;

public class MemberActivity extends BaseActivity {
    private static final String MEMBERSHIP_AGREEMENT_URL = "https://static.membership.example/articles/huiyuanfuwu.html";
    private MemberRenderer renderer;
    private VipService vipService;

    private List<VipTier> tiers;
    private VipStatus status;
    /**
     * Set by onCouponClaimed and consumed by the next coupon refresh, which then reselects the
     * best coupon once.
     */
    private boolean reselectCouponAfterClaim;
    /**
     * Set from the renderer's selection; its orderIdFor(tier) supplies the coupon id sent with a
     * new order. It is cleared after a paid order that used a coupon, or when a refresh shows the
     * coupon already claimed with a non-zero status.
     */
    private VipCoupon selectedCoupon;

    @Override
    protected void onCouponClaimed(VipCoupon coupon) {
        // Only raises the flag; the reselection happens in whichever coupon refresh callback runs
        // next.
        reselectCouponAfterClaim = true;
    }

    @Override
    protected void onCouponsRefreshed(String page, List<VipCoupon> coupons) {
        // Only refreshes tagged with this page are applied. The cached global coupon list
        // wins over the passed one when present.
        if (!"MemberActivity".equals(page) || renderer == null) return;
        List<VipCoupon> cached = GlobalAppState.get().userCoupons();
        renderer.setCoupons(cached == null ? coupons : cached, listener);
        // The flag is cleared before reselecting, so one claim causes exactly one reselection.
        if (reselectCouponAfterClaim) {
            reselectCouponAfterClaim = false;
            renderer.reselectBestCoupon();
        }
    }

    @Override
    protected void onUserCouponsRefreshed(List<VipCoupon> coupons) {
        if (renderer != null) {
            renderer.setCoupons(coupons, listener);
            if (reselectCouponAfterClaim) {
                reselectCouponAfterClaim = false;
                renderer.reselectBestCoupon();
            }
        }
    }
    /**
     * Given to handleActionSilent in onOpenClicked; a false return from that call is treated as a
     * payment already in progress.
     */
    private final AsyncActionState payActionState = new AsyncActionState();
    private final PaymentCoordinator paymentCoordinator = new PaymentCoordinator();
    /**
     * Order id and coupon id of the payment handed to a native SDK; 0 means none is pending.
     */
    private long pendingNativePaymentOrderId;
    private long pendingNativePaymentCouponId;
    /**
     * True once a server poll has begun for the pending order. invalidatePaymentCheck also sets
     * it, which blocks a new poll for the same order.
     */
    private boolean paymentStatusCheckStarted;
    // Bumped whenever a running server payment check should be abandoned.
    private volatile long paymentCheckGeneration;
    @Override protected int layoutRes() { return R.layout.view_member; }

    @Override
    protected void bindViews() {
        vipService = new VipService(ApiClient.getInstance());
        renderer = new MemberRenderer(findViewById(android.R.id.content));
    }

    @Override
    protected void bindEvents() {
        // Without a login the page cannot load, so it routes to the profile tab with auto-login
        // and closes itself.
        if (!GlobalAppState.get().isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("auto_login", true)
                    .putExtra(SplashActivity.EXTRA_ROUTE, "profile"));
            finish();
            return;
        }
        loadMember();
    }

    @Override
    protected void notifyLoading(boolean loading) {
        if (renderer == null) return;
        if (loading) renderer.showLoading();
        else renderer.hideLoading();
    }

    @Override
    protected void onAppError(AppException e) {
        if (!isUiAlive() || renderer == null) return;
        // A null error is replaced by a generic message so the checks below never see null.
        AppException safe = e == null ? new AppException("操作失败，请稍后重试") : e;
        // An expired session gets the same re-login redirect as an entry without a login.
        if (safe.isAuthExpired()) {
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("auto_login", true)
                    .putExtra(SplashActivity.EXTRA_ROUTE, "profile"));
            finish();
            return;
        }
        // Tiers are still null only when no load has succeeded, so a full-page error with a retry
        // is shown instead of the base error handling.
        if (tiers == null) {
            renderer.showError(safe.getMessage(), v -> loadMember());
            return;
        }
        UserInfo user = GlobalAppState.get().user();
        // Re-renders from the last loaded tiers and status before passing the error to the base
        // handling.
        renderer.render(tiers, status, UserInfo.displayName(user), user == null ? null : user.avatar, listener);
        super.onAppError(safe);
    }

    private void loadMember() {
        if (!GlobalAppState.get().isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("auto_login", true)
                    .putExtra(SplashActivity.EXTRA_ROUTE, "profile"));
            finish();
            return;
        }
        handleAction(
                () -> {
                    MemberData data = new MemberData();
                    // Each piece prefers the GlobalAppState cache and only calls VipService on a
                    // miss, storing the fetched value back.
                    data.tiers = GlobalAppState.get().vipTiers();
                    if (data.tiers == null) {
                        data.tiers = vipService.getTiers();
                        GlobalAppState.get().setVipTiers(data.tiers);
                    }
                    data.status = GlobalAppState.get().vip();
                    if (data.status == null) {
                        data.status = vipService.getStatus();
                        GlobalAppState.get().setVip(data.status);
                    }
                    // A coupon failure is not fatal: coupons become null and the page still
                    // renders. Failures for tiers or status reach the error handler instead.
                    try {
                        data.coupons = GlobalAppState.get().isUserCouponsLoaded()
                                ? GlobalAppState.get().userCoupons() : vipService.getMyCoupons();
                        GlobalAppState.get().setUserCoupons(data.coupons);
                    } catch (RuntimeException ignored) {
                        data.coupons = null;
                    }
                    return data;
                },
                data -> {
                    // Missing or empty tiers are treated as unavailable and show a retry, but only
                    // while the activity is alive.
                    if (!isUiAlive() || data == null || data.tiers == null || data.tiers.isEmpty()) {
                        if (isUiAlive() && renderer != null) {
                            renderer.showError("会员套餐暂不可用，请稍后重试", v -> loadMember());
                        }
                        return;
                    }
                    tiers = data.tiers;
                    status = data.status;
                    UserInfo user = GlobalAppState.get().user();
                    renderer.render(tiers, status, UserInfo.displayName(user), user == null ? null : user.avatar, listener);
                    renderer.setCoupons(data.coupons, listener);
                    // Coupons claimed from the on_enter popup go through onCouponClaimed, so the
                    // next refresh reselects.
                    showCurrentPageCoupons("on_enter", coupon -> onCouponClaimed(coupon));
                }
        );
    }

    /**
     * Carries the three loaded pieces from the loading block to the block that applies the result.
     */
    static final class MemberData {
        List<VipTier> tiers;
        VipStatus status;
        List<VipCoupon> coupons;
    }
    /**
     * Pairs the created order with its payment params so the success branch gets both from one
     * result.
     */
    static final class PendingPayment {
        final VipOrder order;
        final PaymentParams params;

        PendingPayment(VipOrder order, PaymentParams params) {
            this.order = order;
            this.params = params;
        }
    }

    private final MemberRenderer.Listener listener = new MemberRenderer.Listener() {
        @Override public void onBackClicked() { handleCouponBack(); }
        @Override
        public void onAgreementClicked() {
            if (!isUiAlive()) return;
            startActivity(new Intent(MemberActivity.this, WebViewActivity.class)
                    .putExtra("url", MEMBERSHIP_AGREEMENT_URL));
        }

        @Override
        public void onCouponSelected(VipCoupon coupon) {
            selectedCoupon = coupon;
            if (renderer != null) renderer.setCoupon(coupon);
        }

        @Override
        public void onOpenClicked(long tierId, String payChannel) {
            // A one-element array lets the loading lambda store the coupon id and the success
            // branch read it back.
            long[] couponId = new long[]{0L};
            // beginCreate returns false while another payment is running, so a double tap only
            // shows a toast.
            if (!paymentCoordinator.beginCreate()) {
                UiToast.show(MemberActivity.this, "支付正在进行，请稍候");
                return;
            }
            renderer.setPaying(true);
            // handleActionSilent returning false means payActionState is busy; the coordinator
            // state just begun is reset.
            boolean busy = !handleActionSilent(payActionState,
                    () -> {
                        VipTier tier = findTier(tierId);
                        if (!RechargeGuards.isUsableTier(tier)){
                            throw new AppException("会员套餐暂不可用，请刷新后重试");
                        }
                        // Without a selected coupon the id is 0L, and createOrder receives 0 for
                        // the coupon.
                        couponId[0] = selectedCoupon == null ? 0L : selectedCoupon.orderIdFor(tier);
                        VipOrder order = vipService.createOrder(tierId, payChannel, couponId[0]);
                        if (!RechargeGuards.isUsableOrder(order)) {
                            throw new AppException("订单创建失败，请稍后重试");
                        }
                        // Payment params are requested only after the order passes the usability
                        // check.
                        PaymentParams params = vipService.payOrder(order.id);
                        if (!RechargeGuards.isUsablePaymentParams(params)) {
                            throw new AppException("支付参数无效，请稍后重试");
                        }
                        return new PendingPayment(order, params);
                    },
                    pending -> {
                        // The checks are repeated because the activity may have finished, or the
                        // data become unusable, while the request ran.
                        if (!isUiAlive() || pending == null
                                || !RechargeGuards.isUsableOrder(pending.order)
                                || !RechargeGuards.isUsablePaymentParams(pending.params)) {
                            finishPaymentFailure("支付参数无效，请稍后重试");
                            return;
                        }
                        // The session records order id, coupon id, pay type and creation time
                        // before the SDK is launched.
                        paymentCoordinator.created(new PaymentSession(
                                pending.order.id, couponId[0], pending.params.payType, System.currentTimeMillis()));
                        renderer.setPaying(true);
                        startNativePayment(pending, couponId[0]);
                    },
                    e -> {
                        paymentCoordinator.failed();
                        paymentCoordinator.reset();
                        renderer.setPaying(false);
                        // The coupon list is refetched so the selection matches the server after a
                        // failed create.
                        refreshCouponsOnPayFailure();
                        onAppError(e);
                    });
            if (busy) {
                paymentCoordinator.reset();
                UiToast.show(MemberActivity.this, "支付正在进行，请稍候");
            }
        }

        private void startNativePayment(PendingPayment pending, long couponId) {
            if (!isUiAlive() || pending == null
                    || !RechargeGuards.isUsableOrder(pending.order)
                    || !RechargeGuards.isUsablePaymentParams(pending.params)) {
                finishPaymentFailure("支付参数无效，请稍后重试");
                return;
            }
            // The order id and coupon id are recorded, and the started flag cleared, before the
            // SDK runs, so its callback can start a poll.
            paymentCoordinator.awaitingConfirmation();
            pendingNativePaymentOrderId = pending.order.id;
            pendingNativePaymentCouponId = couponId;
            paymentStatusCheckStarted = false;
            // Alipay receives only the payload string and WeChat the whole params. Any other pay
            // type cancels the order at once.
            if ("alipay".equals(pending.params.payType)) {
                AlipayPayManager.pay(MemberActivity.this, pending.params.payload, success -> {
                    if (success) {
                        beginServerPaymentCheck(pending.order.id, couponId);
                    } else {
                        finishNativePaymentFailure(pending.order.id, "支付宝支付未完成");
                    }
                });
            } else if ("wechat".equals(pending.params.payType)) {
                WechatPayManager.pay(MemberActivity.this, pending.params, result -> {
                    if (result != null && result.success) {
                        beginServerPaymentCheck(pending.order.id, couponId);
                    } else {
                        finishWechatPaymentFailure(pending.order.id,
                                result == null || result.message == null ? "微信支付未完成" : result.message);
                    }
                });
            } else {
                finishNativePaymentFailure(pending.order.id, "不支持的支付方式");
            }
        }

        // Invalidates a running poll first, so a poll for this order stops and a late success
        // callback for it is ignored. The cancel result, and any cancel exception, are ignored,
        // and both branches end in finishPaymentFailure with the same message.
        private void finishWechatPaymentFailure(long orderId, String message) {
            invalidatePaymentCheck();
            BaseViewModel.execute(() -> {
                try {
                    vipService.cancelOrder(orderId);
                } catch (RuntimeException ignored) {
                }
                return true;
            }, canceled -> finishPaymentFailure(message), e -> finishPaymentFailure(message));
        }

        // Cancels the order without invalidating first; finishPaymentFailure invalidates once the
        // cancel returns.
        private void finishNativePaymentFailure(long orderId, String message) {
            BaseViewModel.execute(() -> {
                try {
                    vipService.cancelOrder(orderId);
                } catch (RuntimeException ignored) {
                }
                return true;
            }, canceled -> finishPaymentFailure(message), e -> finishPaymentFailure(message));
        }
    };

    /**
     * Fetches fresh status without the loading UI and updates the field, the global cache and the
     * renderer.
     */
    private void refreshStatus() {
        handleActionSilent(
                () -> vipService.getStatus(),
                s -> {
                    if (!isUiAlive() || s == null || renderer == null) return;
                    status = s;
                    saveVipToGlobal(s);
                    renderer.updateStatus(s);
                }
        );
    }

    private void beginServerPaymentCheck(long orderId, long couponId) {
        // A second success callback for the same order does not start a second poll. Example:
        // started is true and the pending id is 42, so a call with 42 returns here.
        if (paymentStatusCheckStarted && pendingNativePaymentOrderId == orderId) return;
        paymentStatusCheckStarted = true;
        // Each poll captures a new generation, and any later bump makes it stale.
        long generation = ++paymentCheckGeneration;
        waitForServerPaid(orderId, couponId, generation);
    }

    private void waitForServerPaid(long orderId, long couponId, long generation) {
        BaseViewModel.execute(() -> {
            // Poll the server up to 30 times, one second apart, until the order is paid.
            for (int i = 0; i < 30; i++) {
                // A superseded poll returns null early; the result branch then sees it is stale
                // and does nothing.
                if (!isCurrentPaymentCheck(orderId, generation)) return null;
                // The same sync call confirms both Alipay and WeChat orders.
                VipOrder order = vipService.syncWechatPayment(orderId);
                if (order != null && "paid".equals(order.status)) return order;
                Thread.sleep(1000L);
            }
            // After 30 unpaid checks, about 30 seconds plus request time, null leads to an "order
            // being confirmed" toast with no failure or cancel.
            return null;
        }, order -> {
            if (!isCurrentPaymentCheck(orderId, generation)) return;
            // Payment state is cleared only for the current poll, so a newer attempt is left
            // untouched.
            WechatPayManager.releasePendingCallback();
            if (renderer != null) renderer.setPaying(false);
            pendingNativePaymentOrderId = 0L;
            pendingNativePaymentCouponId = 0L;
            paymentStatusCheckStarted = false;
            if (order == null) {
                paymentCoordinator.reset();
                UiToast.show(MemberActivity.this, "订单状态确认中，请在订单中查看");
                return;
            }
            paymentCoordinator.succeeded();
            paymentCoordinator.reset();
            UserInfo paidUser = GlobalAppState.get().user();
            // A successful purchase marks the user in RechargeCouponSuppression.
            if (paidUser != null) RechargeCouponSuppression.markSuppressed(this, paidUser.id);
            UiToast.show(MemberActivity.this, "开通成功");
            // When a coupon was used, the selection is cleared both now and when the silent coupon
            // refresh runs, and the renderer drops it.
            if (couponId > 0) {
                selectedCoupon = null;
                refreshUserCouponsSilently(() -> selectedCoupon = null, () -> renderer.setCoupon(null));
            }
            refreshStatus();
        }, e -> {
            // Errors from a stale poll are dropped; only the current poll reports a failure.
            if (isCurrentPaymentCheck(orderId, generation)) {
                finishPaymentFailure(e == null ? "支付状态确认失败" : e.getMessage());
            }
        });
    }

    /**
     * All three must match: same pending order, a poll running, and no later generation bump.
     */
    private boolean isCurrentPaymentCheck(long orderId, long generation) {
        return pendingNativePaymentOrderId == orderId
                && paymentStatusCheckStarted
                && paymentCheckGeneration == generation;
    }

    /**
     * Setting started to true, with the pending order id kept, makes beginServerPaymentCheck
     * ignore the order until finishPaymentFailure clears it.
     */
    private void invalidatePaymentCheck() {
        paymentCheckGeneration++;
        paymentStatusCheckStarted = true;
    }

    /**
     * Order matters: invalidate the poll first, then record failed and reset the coordinator,
     * clear the pending ids, refresh coupons, and last show the message.
     */
    private void finishPaymentFailure(String message) {
        invalidatePaymentCheck();
        paymentCoordinator.failed();
        paymentCoordinator.reset();
        if (renderer != null) renderer.setPaying(false);
        pendingNativePaymentOrderId = 0L;
        pendingNativePaymentCouponId = 0L;
        paymentStatusCheckStarted = false;
        refreshCouponsOnPayFailure();
        onAppError(new AppException(message == null ? "支付未完成" : message));
    }

    private void refreshCouponsOnPayFailure() {
        // The selected id is captured before the fetch, so it can be compared after the
        // asynchronous result arrives.
        VipCoupon selected = selectedCoupon;
        long selectedId = selected == null ? 0L : selected.id;
        BaseViewModel.execute(
                () -> vipService.getMyCoupons(),
                coupons -> {
                    if (!isUiAlive() || renderer == null || coupons == null) return;
                    GlobalAppState.get().setUserCoupons(coupons);
                    renderer.setCoupons(coupons, listener);
                    // If the user deselected in the meantime, the selection is left alone.
                    if (selectedId <= 0L || selectedCoupon == null) return;
                    for (VipCoupon coupon : coupons) {
                        // The selected coupon coming back claimed with a non-zero status is
                        // deselected. Fetch errors are ignored.
                        if (coupon.id == selectedId && coupon.claimed && coupon.status != 0) {
                            selectedCoupon = null;
                            renderer.setCoupon(null);
                            return;
                        }
                    }
                },
                e -> { }
        );
    }

    /**
     * Returns null when tiers have not loaded or no tier has the id; the order path then reports
     * the tier as unusable.
     */
    private VipTier findTier(long tierId) {
        if (tiers == null) return null;
        for (VipTier tier : tiers) if (tier.id == tierId) return tier;
        return null;
    }

    private boolean isUiAlive() {
        return !isFinishing() && !isDestroyed();
    }

    @Override
    protected void onDestroy() {
        // Bumping the generation makes a running poll stop at its next check and drop its result
        // once the activity is destroyed.
        paymentCheckGeneration++;
        paymentStatusCheckStarted = false;
        super.onDestroy();
    }

}
