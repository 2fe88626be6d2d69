package uni.app.UNI333C9F9.base;

import java.util.concurrent.atomic.AtomicBoolean;

/** Lets one action run at a time: begin() refuses while one is running, finish() releases it. */
public final class AsyncActionState {
    private final AtomicBoolean running = new AtomicBoolean();

    public boolean begin() {
        // Atomic, so when two callers race, only one of them gets true.
        return running.compareAndSet(false, true);
    }

    public void finish() {
        // Must run on every path, failure included, or begin() refuses for good.
        running.set(false);
    }
}
