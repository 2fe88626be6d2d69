/*
 * Holds the app's session, user, VIP, coupon and payment state as an immutable value that changes
 * only by building a new instance. Each with method carries every other field into a new AppState,
 * and the constructor normalises nulls and copies the user, VIP status and coupons, so callers do
 * not share model objects with a stored state. Getters copy those models again on the way out.
 * Because every change yields a new reference, AppStateStore's identity check treats any with call
 * as a change.
 */
package uni.app.UNI333C9F9.appstate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uni.app.UNI333C9F9.model.UserInfo;
import uni.app.UNI333C9F9.model.VipCoupon;
import uni.app.UNI333C9F9.model.VipStatus;

/** Immutable application state for the local app/API layer. Authentication tokens are not persisted by {@link AppStateStore}. */
public final class AppState {

    /**
     * Shared empty instance; clearUserState builds an equal but separate one.
     */
    private static final AppState EMPTY = new AppState(
            "",
            "",
            null,
            null,
            Collections.emptyList(),
            false,
            PaymentState.idle()
    );

    private final String accessToken;
    private final String refreshToken;
    private final UserInfo user;
    private final VipStatus vipStatus;
    private final List<VipCoupon> userCoupons;
    private final boolean userCouponsLoaded;
    private final PaymentState paymentState;

    private AppState(
            String accessToken,
            String refreshToken,
            UserInfo user,
            VipStatus vipStatus,
            List<VipCoupon> userCoupons,
            boolean userCouponsLoaded,
            PaymentState paymentState
    ) {
        // Tokens are never null, so isLoggedIn and callers can test isEmpty directly.
        this.accessToken = normalize(accessToken);
        this.refreshToken = normalize(refreshToken);
        this.user = copyUser(user);
        this.vipStatus = copyVipStatus(vipStatus);
        this.userCoupons = copyCoupons(userCoupons);
        this.userCouponsLoaded = userCouponsLoaded;
        // A null payment state becomes idle here, whereas withPaymentState rejects null outright.
        this.paymentState = paymentState == null ? PaymentState.idle() : paymentState;
    }

    public static AppState empty() {
        return EMPTY;
    }

    public String accessToken() { return accessToken; }

    public String refreshToken() { return refreshToken; }

    /**
     * Both tokens must be non-empty; an access token alone does not count as logged in.
     */
    public boolean isLoggedIn() { return !accessToken.isEmpty() && !refreshToken.isEmpty(); }

    /**
     * Returns a fresh copy on each call, so editing the result does not change this state; compare
     * fields, not references.
     */
    public UserInfo user() { return copyUser(user); }

    public VipStatus vipStatus() { return copyVipStatus(vipStatus); }

    /**
     * The list is read-only and its coupons are copies made on each call.
     */
    public List<VipCoupon> userCoupons() {
        return copyCoupons(userCoupons);
    }

    /** True once a non-null coupon list has been set via {@link #withUserCoupons}. */
    public boolean isUserCouponsLoaded() { return userCouponsLoaded; }

    public PaymentState paymentState() { return paymentState; }

    /**
     * Replaces tokens and user together while keeping VIP status, coupons and payment state.
     */
    public AppState withAuth(
            String accessToken,
            String refreshToken,
            UserInfo user
    ) {
        return new AppState(accessToken, refreshToken, user, vipStatus, userCoupons,
                userCouponsLoaded, paymentState);
    }

    public AppState withTokens(String accessToken, String refreshToken) {
        return new AppState(accessToken, refreshToken, user, vipStatus, userCoupons,
                userCouponsLoaded, paymentState);
    }

    public AppState withUser(UserInfo user) {
        return new AppState(accessToken, refreshToken, user, vipStatus, userCoupons,
                userCouponsLoaded, paymentState);
    }

    public AppState withVipStatus(VipStatus vipStatus) {
        return new AppState(accessToken, refreshToken, user, vipStatus, userCoupons,
                userCouponsLoaded, paymentState);
    }

    /**
     * Passing null stores an empty list and marks coupons as not loaded, so an empty list from the
     * server stays distinguishable from never loaded.
     */
    public AppState withUserCoupons(List<VipCoupon> userCoupons) {
        return new AppState(accessToken, refreshToken, user, vipStatus, userCoupons,
                userCoupons != null, paymentState);
    }

    /**
     * Null is refused, so payment state goes back to idle only through PaymentState.idle().
     */
    public AppState withPaymentState(PaymentState paymentState) {
        if (paymentState == null) {
            throw new IllegalArgumentException("paymentState is required");
        }
        return new AppState(accessToken, refreshToken, user, vipStatus, userCoupons,
                userCouponsLoaded, paymentState);
    }

    /** Clears session and user-bound data. */
    public AppState clearUserState() {
        // Resets every field, tokens included, and returns a new instance rather than EMPTY, so a
        // store still notifies subscribers even when the state was already empty.
        return new AppState(
                "",
                "",
                null,
                null,
                Collections.emptyList(),
                false,
                PaymentState.idle()
        );
    }

    /**
     * Field-by-field copy into a new UserInfo; null stays null.
     */
    static UserInfo copyUser(UserInfo source) {
        if (source == null) {
            return null;
        }
        UserInfo copy = new UserInfo();
        copy.id = source.id;
        copy.phone = source.phone;
        copy.nickname = source.nickname;
        copy.avatar = source.avatar;
        return copy;
    }

    static VipStatus copyVipStatus(VipStatus source) {
        if (source == null) {
            return null;
        }
        VipStatus copy = new VipStatus();
        copy.vipExpireAt = source.vipExpireAt;
        copy.tierName = source.tierName;
        copy.expired = source.expired;
        return copy;
    }

    private static List<VipCoupon> copyCoupons(List<VipCoupon> source) {
        // Null and empty inputs share one immutable empty list; null entries are dropped, so [a,
        // null, b] gives copies of [a, b].
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }
        List<VipCoupon> copy = new ArrayList<>(source.size());
        for (VipCoupon coupon : source) {
            if (coupon != null) {
                copy.add(copyCoupon(coupon));
            }
        }
        // Wrapped read-only so holders of a returned list cannot add or remove coupons.
        return Collections.unmodifiableList(copy);
    }

    private static VipCoupon copyCoupon(VipCoupon source) {
        VipCoupon copy = new VipCoupon();
        copy.id = source.id;
        copy.couponConfigId = source.couponConfigId;
        copy.claimedId = source.claimedId;
        copy.name = source.name;
        copy.description = source.description;
        copy.type = source.type;
        copy.value = source.value;
        copy.tierId = source.tierId;
        copy.claimed = source.claimed;
        copy.status = source.status;
        copy.page = source.page;
        copy.action = source.action;
        copy.expiresAt = source.expiresAt;
        return copy;
    }

    private static String normalize(String value) {
        return value == null ? "" : value;
    }

    /** Closed, immutable payment UI state. */
    public static final class PaymentState {
        /**
         * Idle carries order id 0, which succeeded() never accepts, so a positive id marks a
         * finished payment.
         */
        private static final PaymentState IDLE = new PaymentState(PaymentStatus.IDLE, 0L);

        private final PaymentStatus status;
        private final long orderId;

        private PaymentState(PaymentStatus status, long orderId) {
            this.status = status;
            this.orderId = orderId;
        }

        public static PaymentState idle() { return IDLE; }

        public static PaymentState succeeded(long orderId) {
            // Rejects zero and negative ids, e.g. succeeded(0) throws.
            if (orderId <= 0) {
                throw new IllegalArgumentException("orderId must be positive");
            }
            return new PaymentState(PaymentStatus.SUCCEEDED, orderId);
        }

        public PaymentStatus status() { return status; }

        public long orderId() { return orderId; }
    }

    public enum PaymentStatus {
        IDLE,
        SUCCEEDED
    }
}
