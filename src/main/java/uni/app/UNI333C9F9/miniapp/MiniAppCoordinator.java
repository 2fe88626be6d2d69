/*
 * Tracks one mini app launch through checking, downloading, installing, running or failed, and
 * hands out pending launch actions for recovery. begin starts a launch and bumps a generation
 * counter. It returns only a boolean, so the generation for later steps is read with generation().
 * Each transition method drops a call whose generation is no longer current, so a superseded
 * launch cannot overwrite a newer one. The state and the counter are read and written only under
 * the same lock.
 */
package uni.app.UNI333C9F9.miniapp;

import uni.app.UNI333C9F9.auth.PendingActionStore;

/** Coordinates MiniApp lifecycle transitions and recovers pending launches. */
public final class MiniAppCoordinator {
    private final Object lock = new Object();
    private MiniAppState state = MiniAppState.idle();
    private long transitionGeneration;

    public MiniAppState state() {
        synchronized (lock) {
            return state;
        }
    }

    public boolean begin(String appId) {
        synchronized (lock) {
            if (appId == null || appId.trim().isEmpty()) return false;
            // A new launch is refused while one is checking, downloading or installing. From IDLE,
            // RUNNING or FAILED it may restart, which makes every older generation stale.
            if (state.status == MiniAppState.Status.CHECKING
                    || state.status == MiniAppState.Status.DOWNLOADING
                    || state.status == MiniAppState.Status.INSTALLING) return false;
            // Incrementing before replacing the state means late callbacks from the previous
            // launch fail the generation check in update and failed.
            transitionGeneration++;
            state = MiniAppState.checking(appId);
            return true;
        }
    }

    public long generation() {
        synchronized (lock) {
            return transitionGeneration;
        }
    }

    public boolean isCurrent(long generation) {
        synchronized (lock) {
            return generation == transitionGeneration;
        }
    }

    public void downloading(long generation) { update(generation, MiniAppState.Status.DOWNLOADING); }
    public void installing(long generation) { update(generation, MiniAppState.Status.INSTALLING); }
    public void running(long generation) { update(generation, MiniAppState.Status.RUNNING); }

    public void failed(long generation, String error) {
        synchronized (lock) {
            if (generation != transitionGeneration) return;
            state = MiniAppState.failed(state.appId, error);
        }
    }

    /**
     * Consumes a pending mini app launch action from the given store, if any.
     */
    public PendingActionStore.PendingMiniappAction consumeRecovery(PendingActionStore pendingStore) {
        // A null store yields null; the lifecycle state and generation are left untouched.
        return pendingStore == null ? null : pendingStore.consumeMiniappAction();
    }

    private void update(long generation, MiniAppState.Status status) {
        synchronized (lock) {
            if (generation != transitionGeneration) return;
            // No order among the three steps is enforced, only the generation check. Each step
            // keeps the appId set by begin.
            if (status == MiniAppState.Status.DOWNLOADING) state = MiniAppState.downloading(state.appId);
            else if (status == MiniAppState.Status.INSTALLING) state = MiniAppState.installing(state.appId);
            else if (status == MiniAppState.Status.RUNNING) state = MiniAppState.running(state.appId);
        }
    }
}
