/*
 * Tracks one payment's progress as a PaymentState plus the PaymentSession it belongs to, with
 * every read and write under one lock so threads see a consistent pair. beginCreate is the gate
 * that refuses a new start while one is in flight. created stores the session and moves to PAYING.
 * The later transitions set the state unconditionally, and reset returns to IDLE and drops the
 * session.
 */
package uni.app.UNI333C9F9.payment;

/**
 * Owns payment lifecycle state.
 */
public final class PaymentCoordinator {
    private final Object lock = new Object();
    private PaymentState state = PaymentState.IDLE;
    private PaymentSession session;

    public PaymentState state() {
        synchronized (lock) {
            return state;
        }
    }

    public PaymentSession session() {
        synchronized (lock) {
            return session;
        }
    }

    /** @return true only when a new payment may start. */
    public boolean beginCreate() {
        synchronized (lock) {
            // IDLE, SUCCEEDED, FAILED and CANCELLED all allow a new start, so a finished payment
            // needs no reset first. The check and the write share the lock, so two concurrent
            // callers cannot both get true.
            if (state == PaymentState.CREATING
                    || state == PaymentState.PAYING
                    || state == PaymentState.PENDING_CONFIRMATION) {
                return false;
            }
            state = PaymentState.CREATING;
            return true;
        }
    }

    public void created(PaymentSession created) {
        if (created == null) throw new IllegalArgumentException("session is required");
        synchronized (lock) {
            session = created;
            state = PaymentState.PAYING;
        }
    }

    public void awaitingConfirmation() {
        synchronized (lock) {
            state = PaymentState.PENDING_CONFIRMATION;
        }
    }

    public void succeeded() {
        synchronized (lock) {
            // The terminal transitions keep the session, so session() still reports the finished
            // order until reset.
            state = PaymentState.SUCCEEDED;
        }
    }

    public void failed() {
        synchronized (lock) {
            state = PaymentState.FAILED;
        }
    }

    public void cancelled() {
        synchronized (lock) {
            state = PaymentState.CANCELLED;
        }
    }

    public void reset() {
        synchronized (lock) {
            state = PaymentState.IDLE;
            session = null;
        }
    }
}
