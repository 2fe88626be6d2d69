/*
 * Lets threads wait for the outcome of a prewarm run. begin marks a run as started unless one is
 * running or one already succeeded. complete records success or failure and wakes every waiter.
 * await blocks until a result other than NOT_STARTED or RUNNING exists or the timeout passes. A
 * FAILED result lets begin start a new run.
 */
package uni.app.UNI333C9F9.auth;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class NumberAuthPrewarmGate {
    public enum Result { NOT_STARTED, RUNNING, SUCCESS, FAILED }

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition completed = lock.newCondition();
    private Result result = Result.NOT_STARTED;

    public boolean begin() {
        lock.lock();
        try {
            if (result == Result.RUNNING || result == Result.SUCCESS) { return false; }
            result = Result.RUNNING;
            return true;
        } finally { lock.unlock(); }
    }

    public void complete(boolean success) {
        lock.lock();
        try {
            result = success ? Result.SUCCESS : Result.FAILED;
            completed.signalAll();
        } finally { lock.unlock(); }
    }

    /**
     * Loops because awaitNanos returns the time left and may wake early; a zero or negative
     * timeout returns false at once unless a result is already set.
     */
    public boolean await(long timeoutMillis) throws InterruptedException {
        long remaining = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        lock.lockInterruptibly();
        try {
            while (result == Result.NOT_STARTED || result == Result.RUNNING) {
                if (remaining <= 0) { return false; }
                remaining = completed.awaitNanos(remaining);
            }
            return result == Result.SUCCESS;
        } finally { lock.unlock(); }
    }

    public Result result() {
        lock.lock();
        try { return result; } finally { lock.unlock(); }
    }
}
