/*
 * Base screen for the app's activities. It wraps a subclass layout in a page background with
 * hidden system bars, and loads the user profile when the user is logged in but none is cached. It
 * then runs the bindViews, bindEvents and onLoadData hooks in that order. The handleAction family
 * runs Callable tasks through BaseViewModel.execute, gated by AsyncActionState objects, and sends
 * failures to onAppError. The rest drives VIP status and coupon popups. Per-page coupon lists and
 * seen ids live in GlobalAppState. Dismissed popups and the popup-open flag are kept per activity
 * instance.
 */
package uni.app.UNI333C9F9.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import uni.app.UNI333C9F9.App;
import uni.app.UNI333C9F9.MemberActivity;
import uni.app.UNI333C9F9.api.ApiClient;
import uni.app.UNI333C9F9.appstate.AppState;
import uni.app.UNI333C9F9.exception.AppException;
import uni.app.UNI333C9F9.model.UserInfo;
import uni.app.UNI333C9F9.model.VipCoupon;
import uni.app.UNI333C9F9.model.VipStatus;
import uni.app.UNI333C9F9.model.VipStatusStore;
import uni.app.UNI333C9F9.service.UserService;
import uni.app.UNI333C9F9.service.VipService;
import uni.app.UNI333C9F9.shell.RechargeCouponSuppression;
import uni.app.UNI333C9F9.shell.StartupCouponPolicy;
import uni.app.UNI333C9F9.state.GlobalAppState;
import uni.app.UNI333C9F9.ui.EdgeToEdge;
import uni.app.UNI333C9F9.ui.UiDialog;
import uni.app.UNI333C9F9.ui.UiPageBackground;
import uni.app.UNI333C9F9.ui.UiToast;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Reports a failed check by throwing AppException. handleAction then shows the error and never
     * starts the task.
     */
    protected interface Validator {
        void validate();
    }

    /**
     * Three separate gates, so a busy default action does not make coupon claims or VIP fetches
     * refuse to start, and the reverse.
     */
    private final AsyncActionState defaultActionState = new AsyncActionState();
    private final AsyncActionState couponActionState = new AsyncActionState();
    private final AsyncActionState vipActionState = new AsyncActionState();
    /**
     * Holds "page:couponId" keys of popups closed in this activity. unseenCoupons skips them, and
     * an on_enter trigger clears a page's keys so those coupons can pop up again.
     */
    private final Set<String> dismissedCouponKeys = new HashSet<>();
    private VipService vipService;
    /**
     * Set while a coupon dialog is open or its claim request is pending. It blocks new popups and
     * the after-coupon callbacks.
     */
    private boolean couponPopupShowing;

    /**
     * The default page id is the simple class name. currentCouponPage returns it, so it also keys
     * the coupon cache unless a subclass overrides either method.
     */
    protected String getPageId() {
        return getClass().getSimpleName();
    }

    protected abstract int layoutRes();

    protected void bindViews() {
    }

    protected void bindEvents() {
    }

    protected void onLoadData() {
    }

    protected void notifyLoading(boolean loading) {
    }

    protected void onCouponsRefreshed(String page, List<VipCoupon> coupons) {
    }

    protected void onUserCouponsRefreshed(List<VipCoupon> coupons) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.transparentSystemBars(this);
        EdgeToEdge.hideSystemBars(this);
        // Inflated without a parent and then placed inside UiPageBackground, which becomes the
        // real content view.
        View pageContent = getLayoutInflater().inflate(layoutRes(), null, false);
        UiPageBackground root = new UiPageBackground(this);
        root.setPageContent(pageContent);
        setContentView(root);
        EdgeToEdge.hideSystemBars(this);
        // Runs before the subclass hooks. It uses defaultActionState, so a handleAction call made
        // in onLoadData can be refused while the profile request is still in flight.
        ensureUserInfoLoaded();
        bindViews();
        bindEvents();
        onLoadData();
    }

    protected void ensureUserInfoLoaded() {
        AppState state = App.stateStore().snapshot();
        // Fetches only when the user is logged in and no user object is cached yet.
        if (!state.isLoggedIn() || state.user() != null) {
            return;
        }
        handleActionSilent(() -> new UserService(ApiClient.getInstance()).getProfile(),
                user -> GlobalAppState.get().setUser(user));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        EdgeToEdge.onWindowFocusChanged(this, hasFocus);
    }

    protected void onAppError(AppException exception) {
        // A null exception falls back to a generic failure message.
        AppException error = exception == null ? new AppException("操作失败，请稍后重试") : exception;
        // Auth-expired errors get no toast and no log here.
        if (error.isAuthExpired()) {
            return;
        }
        UiToast.show(this, error.getMessage());
        Log.e(getClass().getSimpleName(), "app error", error);
    }

    protected <T> void handleAction(Callable<T> task, Consumer<T> onSuccess) {
        handleAction(defaultActionState, null, task, onSuccess);
    }

    protected <T> void handleAction(Validator validator, Callable<T> task, Consumer<T> onSuccess) {
        handleAction(defaultActionState, validator, task, onSuccess);
    }

    protected <T> void handleAction(AsyncActionState actionState, Validator validator,
                                    Callable<T> task, Consumer<T> onSuccess) {
        // When the gate refuses, the call returns without any error, loading state or callback.
        if (!actionState.begin()) {
            return;
        }
        if (validator != null) {
            try {
                validator.validate();
            } catch (AppException exception) {
                // The gate is released before the error is reported, so a failed validation does
                // not block later actions.
                actionState.finish();
                onAppError(exception);
                return;
            }
        }
        // Loading is signalled only after validation passes. Both callbacks release the gate and
        // clear loading before the user callback runs, so that callback can start another action
        // on the same gate.
        notifyLoading(true);
        BaseViewModel.execute(task,
                result -> {
                    actionState.finish();
                    notifyLoading(false);
                    onSuccess.accept(result);
                },
                exception -> {
                    actionState.finish();
                    notifyLoading(false);
                    onAppError(exception);
                });
    }

    /**
     * The silent variants never call notifyLoading. Their return value tells whether the task was
     * started at all.
     */
    protected <T> boolean handleActionSilent(Callable<T> task, Consumer<T> onSuccess) {
        return handleActionSilent(task, onSuccess, this::onAppError);
    }

    protected <T> boolean handleActionSilent(Callable<T> task, Consumer<T> onSuccess,
                                             Consumer<AppException> onError) {
        return handleActionSilent(defaultActionState, task, onSuccess, onError);
    }

    protected <T> boolean handleActionSilent(AsyncActionState actionState, Callable<T> task,
                                             Consumer<T> onSuccess,
                                             Consumer<AppException> onError) {
        if (!actionState.begin()) {
            return false;
        }
        BaseViewModel.execute(task,
                result -> {
                    actionState.finish();
                    onSuccess.accept(result);
                },
                exception -> {
                    actionState.finish();
                    onError.accept(exception);
                });
        // True means the task went to BaseViewModel.execute. False means the gate refused it and
        // no callback will run.
        return true;
    }

    // ======= 共享：VIP + 优惠券逻辑 =======

    protected VipService vipService() {
        // Created lazily on first use and reused for the activity's lifetime.
        if (vipService == null) {
            vipService = new VipService(ApiClient.getInstance());
        }
        return vipService;
    }

    /** 已登录时预取各页面可领优惠券及用户已有优惠券，失败忽略。 */
    protected void prefetchCoupons() {
        // Logged-out users get no prefetch. Both requests bypass every AsyncActionState gate, and
        // their errors are ignored.
        if (!App.stateStore().snapshot().isLoggedIn()) {
            return;
        }
        BaseViewModel.execute(
                () -> vipService().getAvailableCoupons(),
                coupons -> {
                    // Available coupons come back as one list. They are split by page and each
                    // page's list is cached separately.
                    Map<String, List<VipCoupon>> grouped = VipService.groupByPage(coupons);
                    for (Map.Entry<String, List<VipCoupon>> entry : grouped.entrySet()) {
                        GlobalAppState.get().setCoupons(entry.getKey(), entry.getValue());
                    }
                },
                exception -> {
                }
        );
        BaseViewModel.execute(
                () -> vipService().getMyCoupons(),
                coupons -> GlobalAppState.get().setUserCoupons(coupons),
                exception -> {
                }
        );
    }

    /** 拉取 VIP 状态写入 App 全局状态，并在成功/失败后都执行 {@code onDone}。 */
    protected void fetchVipIntoGlobal(Runnable onDone) {
        // onDone runs on every path: logged out, gate refused, success and failure.
        if (!App.stateStore().snapshot().isLoggedIn()) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        // Uses vipActionState, so a second call made while a fetch is pending takes the refused
        // branch and runs onDone at once, without waiting for that fetch.
        if (!handleActionSilent(
                vipActionState,
                () -> vipService().getStatus(),
                status -> {
                    saveVipToGlobal(status);
                    if (onDone != null) {
                        onDone.run();
                    }
                },
                exception -> {
                    if (onDone != null) {
                        onDone.run();
                    }
                })) {
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    protected void saveVipToGlobal(VipStatus status) {
        GlobalAppState.get().setVip(status);
        UserInfo user = App.stateStore().snapshot().user();
        // With no cached user, the status is stored and broadcast under user id 0.
        long userId = user == null ? 0L : user.id;
        VipStatusStore.save(this, userId, status);
        App.notifyVipStatusChanged(this, userId, status);
    }

    protected boolean showTriggerCoupons(String page, String trigger, Consumer<VipCoupon> onOpenMember) {
        return showTriggerCoupons(page, trigger, onOpenMember, null);
    }

    protected String currentCouponPage() {
        return getPageId();
    }

    /** 按当前页触发优惠券；currentCouponPage() 为 null 时不触发。 */
    protected boolean showCurrentPageCoupons(String trigger, Consumer<VipCoupon> onOpenMember) {
        String page = currentCouponPage();
        // A null page returns false without checking or fetching anything.
        return page != null && showTriggerCoupons(page, trigger, onOpenMember);
    }

    /**
     * Default claim follow-up opens MemberActivity. Subclasses can override it.
     */
    protected void onCouponClaimed(VipCoupon coupon) {
        startActivity(new Intent(this, MemberActivity.class));
    }

    /**
     * Passes super.onBackPressed as the no-coupon fallback, so back completes only when no popup
     * appears. Once a popup is shown, dismissing it does not navigate back.
     */
    protected void handleCouponBack() {
        String page = currentCouponPage();
        if (page == null) {
            super.onBackPressed();
            return;
        }
        if (!showTriggerCoupons(page, "on_back",
                this::onCouponClaimed,
                super::onBackPressed)) {
            // False means no coupon flow took over, so back happens at once.
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        handleCouponBack();
    }

    /**
     * 触发业务优惠券：优先用本地缓存弹窗；尚未预取时再静默拉取列表。
     *
     * @return true 表示已接管后续流程（弹窗、拉取或执行回调）；false 表示未触发优惠券。
     */
    protected boolean showTriggerCoupons(String page, String trigger,
                                         Consumer<VipCoupon> onOpenMember,
                                         Runnable afterWithoutCoupon) {
        // Checks run in order: popup already open, logged out, recharge suppression for the cached
        // user, then the startup policy. Each one returns false.
        if (couponPopupShowing || !App.stateStore().snapshot().isLoggedIn()) {
            return false;
        }
        UserInfo user = GlobalAppState.get().user();
        // The suppression check is skipped when no user object is cached.
        if (user != null && RechargeCouponSuppression.isSuppressed(this, user.id)) {
            return false;
        }
        if (!StartupCouponPolicy.shouldTriggerCoupon(
                GlobalAppState.get().isCouponsPrefetched(), page)) {
            return false;
        }
        if ("on_enter".equals(trigger)) {
            // The colon keeps prefixes exact. For page "Home", the key "Home:7" is removed but
            // "HomeActivity:7" is kept.
            dismissedCouponKeys.removeIf(key -> key.startsWith(page + ":"));
        }
        VipCoupon candidate = VipService.pickCoupon(unseenCoupons(page), trigger);
        if (candidate != null) {
            showCouponPopup(page, trigger, candidate, onOpenMember);
            return true;
        }
        // Once coupons are prefetched, the cache is used as the whole answer and nothing is
        // fetched. The method still returns true even when no callback ran.
        if (GlobalAppState.get().isCouponsPrefetched()) {
            if (afterWithoutCoupon != null && !couponPopupShowing && !isFinishing()) {
                afterWithoutCoupon.run();
            }
            return true;
        }
        // A refused fetch (another action running) returns false, so the caller proceeds itself.
        return handleActionSilent(
                () -> vipService().getAvailableCoupons(page, trigger),
                coupons -> {
                    GlobalAppState.get().setCoupons(page, coupons);
                    VipCoupon fresh = VipService.pickCoupon(unseenCoupons(page), trigger);
                    if (fresh != null && !couponPopupShowing && !isFinishing()) {
                        showCouponPopup(page, trigger, fresh, onOpenMember);
                    } else if (afterWithoutCoupon != null && !couponPopupShowing && !isFinishing()) {
                        afterWithoutCoupon.run();
                    }
                },
                exception -> {
                    if (afterWithoutCoupon != null && !couponPopupShowing && !isFinishing()) {
                        afterWithoutCoupon.run();
                    }
                });
    }

    /**
     * Drops coupons whose id is marked seen globally or whose page key was dismissed here. A
     * missing cache gives an empty list.
     */
    private List<VipCoupon> unseenCoupons(String page) {
        List<VipCoupon> cached = GlobalAppState.get().coupons(page);
        if (cached == null) {
            return new ArrayList<>();
        }
        List<VipCoupon> unseen = new ArrayList<>();
        for (VipCoupon coupon : cached) {
            String key = couponKey(page, coupon.id);
            if (!GlobalAppState.get().isCouponSeen(coupon.id)
                    && !dismissedCouponKeys.contains(key)) {
                unseen.add(coupon);
            }
        }
        return unseen;
    }

    private void showCouponPopup(String page, String trigger, VipCoupon candidate,
                                 Consumer<VipCoupon> onOpenMember) {
        // The flag is set before the dialog opens. On confirm it stays set only if a claim request
        // actually started, and any dismissal clears it and records the key.
        couponPopupShowing = true;
        UiDialog.showCoupon(this, candidate, () -> {
            boolean loading = claimAllCoupons(page, trigger, candidate, onOpenMember);
            if (!loading) {
                couponPopupShowing = false;
            }
        }).setOnDismissListener(dialog -> {
            couponPopupShowing = false;
            dismissedCouponKeys.add(couponKey(page, candidate.id));
        });
    }

    /**
     * For example, page "VipPage" and coupon 42 give "VipPage:42".
     */
    private String couponKey(String page, long couponId) {
        return page + ":" + couponId;
    }

    private boolean claimAllCoupons(String page, String trigger, VipCoupon candidate,
                                    Consumer<VipCoupon> onOpenMember) {
        // A claim already in flight refuses this one and returns false, so the caller clears the
        // popup flag.
        if (!couponActionState.begin()) {
            return false;
        }
        // The local batch holds the cached coupons for this page that are unclaimed, have status
        // 0, match the trigger and are not yet seen. If none qualify, the shown candidate is the
        // batch. The server call itself claims by page and trigger.
        List<VipCoupon> batch = new ArrayList<>();
        List<VipCoupon> cached = GlobalAppState.get().coupons(page);
        if (cached != null) {
            for (VipCoupon coupon : cached) {
                if (coupon != null
                        && !coupon.claimed
                        && coupon.status == 0
                        && Objects.equals(trigger, coupon.action)
                        && !GlobalAppState.get().isCouponSeen(coupon.id)) {
                    batch.add(coupon);
                }
            }
        }
        if (batch.isEmpty()) {
            batch.add(candidate);
        }
        // Success releases the gate and clears the flag, then refreshes the user coupons.
        // onOpenMember runs inside beforeUpdate, so it also runs when that refresh fails, but only
        // when some config ids came back.
        BaseViewModel.execute(
                () -> vipService().claimAllCoupons(page, trigger),
                result -> {
                    applyClaimResult(batch, result);
                    couponActionState.finish();
                    couponPopupShowing = false;
                    // 刷新用户优惠券后，有领取结果时再回调。
                    refreshUserCouponsSilently(() -> {
                        if (onOpenMember != null && candidate != null
                                && result != null && result.couponConfigIds != null
                                && !result.couponConfigIds.isEmpty()) {
                            onOpenMember.accept(candidate);
                        }
                    });
                },
                exception -> {
                    couponActionState.finish();
                    couponPopupShowing = false;
                    onAppError(exception);
                });
        return true;
    }

    private void applyClaimResult(List<VipCoupon> batch, VipService.CouponClaimResult result) {
        // 接口返回 ids 与 couponConfigIds 同下标对应。
        if (result == null || result.ids == null
                || result.couponConfigIds == null || batch == null) {
            return;
        }
        // Pairs the two lists by index up to the shorter length. With ids [501, 502] and config
        // ids [12, 13], coupon 12 gets claimedId 501 and coupon 13 gets 502, and both are marked
        // seen. A config id not in the batch is skipped.
        int count = Math.min(result.ids.size(), result.couponConfigIds.size());
        for (int i = 0; i < count; i++) {
            long configId = result.couponConfigIds.get(i);
            for (VipCoupon coupon : batch) {
                if (coupon != null && coupon.id == configId) {
                    coupon.claimed = true;
                    coupon.claimedId = result.ids.get(i);
                    GlobalAppState.get().markCouponSeen(coupon.id);
                    break;
                }
            }
        }
    }

    /** 静默刷新该页面优惠券（不显示 loading，失败忽略）。 */
    private void refreshCouponsSilently(String page) {
        // Delegates with no callback.
        refreshCouponsSilently(page, null);
    }

    /** 静默刷新用户已有优惠券。 */
    protected void refreshUserCouponsSilently(Runnable beforeUpdate) {
        refreshUserCouponsSilently(beforeUpdate, null);
    }

    /**
     * beforeUpdate runs on success and on failure. afterUpdate runs only on success, after the
     * cache write and the onUserCouponsRefreshed hook.
     */
    protected void refreshUserCouponsSilently(Runnable beforeUpdate, Runnable afterUpdate) {
        BaseViewModel.execute(
                () -> vipService().getMyCoupons(),
                coupons -> {
                    if (beforeUpdate != null) {
                        beforeUpdate.run();
                    }
                    GlobalAppState.get().setUserCoupons(coupons);
                    onUserCouponsRefreshed(coupons);
                    if (afterUpdate != null) {
                        afterUpdate.run();
                    }
                },
                exception -> {
                    if (beforeUpdate != null) {
                        beforeUpdate.run();
                    }
                });
    }

    /**
     * beforeUpdate runs on both outcomes, before the cache write.
     */
    private void refreshCouponsSilently(String page, Runnable beforeUpdate) {
        // Fetches with a null trigger, replaces the page's cached list, then calls
        // onCouponsRefreshed.
        BaseViewModel.execute(
                () -> vipService().getAvailableCoupons(page, null),
                coupons -> {
                    if (beforeUpdate != null) {
                        beforeUpdate.run();
                    }
                    GlobalAppState.get().setCoupons(page, coupons);
                    onCouponsRefreshed(page, coupons);
                },
                exception -> {
                    if (beforeUpdate != null) {
                        beforeUpdate.run();
                    }
                });
    }
}
