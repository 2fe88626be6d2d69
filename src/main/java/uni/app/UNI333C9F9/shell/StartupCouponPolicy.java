/*
 * Stateless boolean checks for the startup flow: whether a coupon step should start and whether
 * the home screen may be entered.
 */
package uni.app.UNI333C9F9.shell;

public final class StartupCouponPolicy {
    private StartupCouponPolicy() {}

    public static boolean shouldTriggerCoupon(boolean userConsentAccepted, String userId) {
        // A blank or whitespace-only user ID counts as no user.
        return userConsentAccepted && userId != null && !userId.trim().isEmpty();
    }

    public static boolean canEnterHome(boolean userConsentAccepted, boolean couponProcessCompleted) {
        return userConsentAccepted && couponProcessCompleted;
    }

    /**
     * Adds a third condition: the coupon prompt must also be closed.
     */
    public static boolean canEnterHome(boolean userConsentAccepted, boolean couponProcessCompleted, boolean couponPromptClosed) {
        return userConsentAccepted && couponProcessCompleted && couponPromptClosed;
    }
}
