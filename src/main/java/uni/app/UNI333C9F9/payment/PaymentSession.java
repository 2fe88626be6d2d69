/*
 * Immutable identity of one created order: a non-positive order id is rejected, a negative coupon
 * id is clamped to 0 and a null pay type becomes empty, so (5, -1, null, t) stores couponId 0 and
 * payType "".
 */
package uni.app.UNI333C9F9.payment;

/** Immutable local payment identity. */
public final class PaymentSession {
    public final long orderId;
    public final long couponId;
    public final String payType;
    public final long createdAt;

    public PaymentSession(long orderId, long couponId, String payType,
                          long createdAt) {
        if (orderId <= 0) throw new IllegalArgumentException("orderId is required");
        this.orderId = orderId;
        this.couponId = Math.max(0, couponId);
        this.payType = payType == null ? "" : payType;
        this.createdAt = createdAt;
    }
}
