/*
 * Tracks one preparation run at a time through IDLE, PREPARING, READY and FAILED, plus a set of
 * account IDs whose preparation completed. A single lock guards all fields. The expected order is
 * beginPreparation, then completePreparation or failPreparation, with reset letting an account
 * prepare again.
 */
package uni.app.UNI333C9F9.shell;

import java.util.HashSet;
import java.util.Set;

public final class ShellCoordinator {
    public enum State {
        IDLE,
        PREPARING,
        READY,
        FAILED
    }

    private final Object lock = new Object();
    private final Set<String> completedTasks = new HashSet<>();
    private State state = State.IDLE;
    private String failureMessage = "";

    public State state() {
        synchronized (lock) {
            return state;
        }
    }

    public String failureMessage() {
        synchronized (lock) {
            return failureMessage;
        }
    }

    public boolean beginPreparation(String accountId) {
        if (accountId == null || accountId.trim().isEmpty()) {
            return false;
        }
        synchronized (lock) {
            // A run in progress blocks every account, not just the same one. After FAILED the same
            // account may begin again, because failure never adds it to the set.
            if (completedTasks.contains(accountId) || state == State.PREPARING) {
                return false;
            }
            state = State.PREPARING;
            failureMessage = "";
            return true;
        }
    }

    public void completePreparation(String accountId) {
        synchronized (lock) {
            // Records the account and sets READY whatever the current state is, without checking
            // that beginPreparation succeeded.
            completedTasks.add(accountId);
            state = State.READY;
            failureMessage = "";
        }
    }

    public void failPreparation(String message) {
        synchronized (lock) {
            state = State.FAILED;
            // A null message is stored as "", so failureMessage never returns null.
            failureMessage = message == null ? "" : message;
        }
    }

    public void reset(String accountId) {
        synchronized (lock) {
            // Forgets only this account, but returns the shared state to IDLE even if another
            // account was preparing.
            completedTasks.remove(accountId);
            state = State.IDLE;
            failureMessage = "";
        }
    }
}
