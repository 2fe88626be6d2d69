/*
 * Lifecycle stages used by PaymentCoordinator; CREATING, PAYING and PENDING_CONFIRMATION block a
 * new payment.
 */
package uni.app.UNI333C9F9.payment;

/** Payment lifecycle states. */
public enum PaymentState {
    IDLE,
    CREATING,
    PAYING,
    PENDING_CONFIRMATION,
    SUCCEEDED,
    FAILED,
    CANCELLED
}
