/*
 * Drives one-click phone-number login through an AuthGateway, normally backed by
 * PhoneNumberAuthHelper. Prewarm checks the environment and then accelerates the login page. Its
 * outcome sets a shared state, completes a NumberAuthPrewarmGate and is pushed to prewarm
 * observers. An attempt may start only while the state is AVAILABLE and no other attempt is
 * running. Each attempt takes a new generation number, and SDK callbacks carrying an older number,
 * or arriving after the attempt ended, are dropped. lock guards the state, listeners and attempt
 * fields, prewarmLock guards the prewarm run, and listeners and observers are called outside both
 * locks.
 */
package uni.app.UNI333C9F9.auth;

import android.app.Activity;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONObject;

public final class NumberAuthCoordinator {

    /**
     * Narrows the SDK helper to the calls this class makes; prewarm and startSdkAttempt each
     * install their own callback through setListener before calling into the SDK.
     */
    public interface AuthGateway {
        interface Callback {
            void onTokenSuccess(String json);
            void onTokenFailed(String json);
        }

        void setListener(Callback callback);
        void checkEnvAvailable();
        void accelerateLoginPage(long timeoutMillis, PrewarmCallback callback);
        void setProtocolChecked(boolean checked);
        void getLoginToken(AttemptHost activity, long timeoutMillis);
        void quitLoginPage();
    }

    /**
     * Host of an attempt: isActive is true only while it is neither finishing nor destroyed, and
     * the coordinator posts callbacks and page quits to its UI thread only when it is active.
     */
    public interface AttemptHost {
        boolean isFinishing();
        boolean isDestroyed();
        void runOnUiThread(Runnable runnable);
        default boolean isActive() { return !isFinishing() && !isDestroyed(); }
    }

    /**
     * Adapts an Activity; a null activity reports both finishing and destroyed, so it is never
     * active.
     */
    private static final class ActivityAttemptHost implements AttemptHost {
        private final Activity activity;

        ActivityAttemptHost(Activity activity) {
            this.activity = activity;
        }

        @Override public boolean isFinishing() {
            return activity == null || activity.isFinishing();
        }
        @Override public boolean isDestroyed() {
            return activity == null || activity.isDestroyed();
        }
        @Override public void runOnUiThread(Runnable runnable) {
            activity.runOnUiThread(runnable);
        }
    }

    private static final class PhoneAuthGateway implements AuthGateway {
        private final PhoneNumberAuthHelper helper;

        PhoneAuthGateway(PhoneNumberAuthHelper helper) {
            this.helper = helper;
        }

        @Override public void setListener(Callback callback) {
            helper.setAuthListener(new TokenResultListener() {
                @Override public void onTokenSuccess(String json) { callback.onTokenSuccess(json); }
                @Override public void onTokenFailed(String json) { callback.onTokenFailed(json); }
            });
        }

        @Override public void checkEnvAvailable() {
            // 2 selects the login service type
            helper.checkEnvAvailable(2);
        }

        @Override public void accelerateLoginPage(long timeoutMillis, PrewarmCallback callback) {
            // The SDK takes an int timeout, so the millisecond value is narrowed; the 10000 passed
            // by prewarm fits.
            helper.accelerateLoginPage((int) timeoutMillis,
                    new PreLoginResultListener() {
                        @Override public void onTokenSuccess(String vendor) { callback.onSuccess(vendor); }
                        @Override public void onTokenFailed(String vendor, String json) { callback.onFailure(vendor, json); }
                    });
        }

        @Override public void setProtocolChecked(boolean checked) { helper.setProtocolChecked(checked); }

        @Override public void getLoginToken(AttemptHost activity, long timeoutMillis) {
            // Only hosts built by the Activity overload of startSdkAttempt are
            // ActivityAttemptHost; any other host fails this cast with a ClassCastException, which
            // startSdkAttempt catches as a start failure.
            helper.getLoginToken(((ActivityAttemptHost) activity).activity, (int) timeoutMillis);
        }

        @Override public void quitLoginPage() { helper.quitLoginPage(); }
    }

    public interface PrewarmCallback {
        void onSuccess(String vendor);
        void onFailure(String vendor, String json);
    }

    public interface Listener {
        void onStateChanged(NumberAuthState state);
    }

    public interface AttemptCallback {
        void onToken(NumberAuthResult result);
        void onFailure(NumberAuthResult result);
        void onCancelled();
    }

    /**
     * Guards state, listeners, consentRequiredForPrewarm, attemptInProgress, activeHelper and
     * hostActivity.
     */
    private final Object lock = new Object();
    private final List<Listener> listeners = new ArrayList<>();
    private NumberAuthState state = NumberAuthState.IDLE;
    /**
     * Attempt generation, bumped when an attempt starts and whenever one is closed or invalidated,
     * so callbacks captured with an older value no longer match.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Guards prewarmRunning, prewarmGeneration and prewarmObservers, separately from lock.
     */
    private final Object prewarmLock = new Object();

    private final List<Consumer<NumberAuthState>> prewarmObservers = new ArrayList<>();

    /**
     * Runs at most one prewarm at a time and none after one has succeeded. For example, the first
     * call takes run 1, and a second call while it runs returns at once. If run 1 ends
     * UNAVAILABLE, the gate is FAILED, so the next call starts run 2. Once a run ends AVAILABLE,
     * the gate is SUCCESS and later calls return at begin().
     */
    public void prewarm(AuthGateway gateway) {
        final long run;
        synchronized (prewarmLock) {
            if (prewarmRunning) {
                return;
            }
            prewarmRunning = true;
            run = ++prewarmGeneration;
        }
        // The gate refuses while a run is in progress or after one succeeded; the running flag set
        // above must then be cleared, or no later prewarm could start.
        if (!prewarmGate.begin()) {
            synchronized (prewarmLock) {
                prewarmRunning = false;
            }
            return;
        }
        // A null gateway ends the run as ERROR at once, which also completes the gate as failed,
        // without entering PREPARING.
        if (gateway == null) {
            finishPrewarm(run, NumberAuthState.ERROR);
            return;
        }
        // Enters PREPARING and notifies listeners before any SDK call, and clears any earlier
        // consent requirement.
        startPrewarm(false);
        try {
            // A passed environment check leads to accelerating the login page within 10000 ms;
            // that success gives AVAILABLE and its failure UNAVAILABLE, while a failed environment
            // check gives UNAVAILABLE. Callbacks from an earlier or finished run are ignored.
            gateway.setListener(new AuthGateway.Callback() {
                @Override public void onTokenSuccess(String json) {
                    if (!isPrewarmCurrent(run)) return;
                    try {
                        gateway.accelerateLoginPage(10000, new PrewarmCallback() {
                            @Override public void onSuccess(String vendor) {
                                if (isPrewarmCurrent(run)) {
                                    finishPrewarm(run, NumberAuthState.AVAILABLE);
                                }
                            }
                            @Override public void onFailure(String vendor, String json) {
                                if (isPrewarmCurrent(run)) {
                                    finishPrewarm(run, NumberAuthState.UNAVAILABLE);
                                }
                            }
                        });
                    } catch (RuntimeException exception) {
                        // A throw from the accelerate call ends the run as ERROR; finishPrewarm
                        // itself ignores this if the run is no longer current.
                        finishPrewarm(run, NumberAuthState.ERROR);
                    }
                }
                @Override public void onTokenFailed(String json) {
                    if (isPrewarmCurrent(run)) {
                        finishPrewarm(run, NumberAuthState.UNAVAILABLE);
                    }
                }
            });
            // Starts the environment check only after the listener is set, so its result reaches
            // the callback above; a throw from either call ends the run as ERROR.
            gateway.checkEnvAvailable();
        } catch (RuntimeException exception) {
            finishPrewarm(run, NumberAuthState.ERROR);
        }
    }

    public NumberAuthState state() { synchronized (lock) { return state; } }
    /**
     * Holds the argument of the last startPrewarm call.
     */
    private boolean consentRequiredForPrewarm;

    public boolean consentRequiredForPrewarm() {
        synchronized (lock) {
            return consentRequiredForPrewarm;
        }
    }

    public boolean canOfferOneClick() {
        synchronized (lock) {
            return state == NumberAuthState.AVAILABLE;
        }
    }

    /**
     * Blocks for up to timeoutMillis until a prewarm run finishes and returns true only if that
     * run ended AVAILABLE. Before any prewarm has begun, this waits out the whole timeout. An
     * interrupt restores the thread's interrupt flag and returns false.
     */
    public boolean awaitPrewarm(long timeoutMillis) {
        try {
            return prewarmGate.await(timeoutMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Set by beginAttempt and cleared by finishAttempt, cancelPrivacy, markUnavailable, markError,
     * closeSdkPage, dismissSdkPageAfterSuccess and both invalidateAttempt paths; while it is
     * false, SDK callbacks are dropped.
     */
    private boolean attemptInProgress;
    private final NumberAuthPrewarmGate prewarmGate = new NumberAuthPrewarmGate();
    private boolean prewarmRunning;
    private long prewarmGeneration;

    public boolean isAttemptInProgress() { synchronized (lock) { return attemptInProgress; } }

    /**
     * The consent flag is recorded even when the state is left unchanged.
     */
    public void startPrewarm(boolean requirePrivacyBeforePrewarm) {
        synchronized (lock) {
            consentRequiredForPrewarm = requirePrivacyBeforePrewarm;
            // Without consent the state stays; repeated calls while PREPARING neither change the
            // state nor notify again.
            if (requirePrivacyBeforePrewarm || state == NumberAuthState.PREPARING) { return; }
            state = NumberAuthState.PREPARING;
        }
        notifyListeners(NumberAuthState.PREPARING);
    }
    /**
     * A null helper yields a null gateway, so the run ends as ERROR.
     */
    public void prewarm(PhoneNumberAuthHelper helper) {
        prewarm(helper == null ? null : new PhoneAuthGateway(helper));
    }
    /**
     * Registers the observer, then hands it the current state at once on the caller's thread.
     * Later it receives each finished run's outcome on whichever thread finishes that run. A null
     * observer is ignored.
     */
    public void observePrewarm(Consumer<NumberAuthState> observer) {
        if (observer == null) {
            return;
        }
        synchronized (prewarmLock) {
            prewarmObservers.add(observer);
        }
        observer.accept(state());
    }
    public void removePrewarmObserver(Consumer<NumberAuthState> observer) {
        synchronized (prewarmLock) {
            prewarmObservers.remove(observer);
        }
    }

    /**
     * A run is current only while a run is in progress and it is the newest one.
     */
    private boolean isPrewarmCurrent(long run) {
        synchronized (prewarmLock) {
            return prewarmRunning && run == prewarmGeneration;
        }
    }

    /**
     * Only the first finish of the current run takes effect, so duplicate or late SDK callbacks do
     * nothing. The state is set and listeners are notified before the gate completes, so a thread
     * released by awaitPrewarm sees the new state. Observers are copied under prewarmLock and
     * called afterwards, and a throw from any of them is swallowed.
     */
    private void finishPrewarm(long run, NumberAuthState outcome) {
        final List<Consumer<NumberAuthState>> observers;
        synchronized (prewarmLock) {
            if (!prewarmRunning || run != prewarmGeneration) {
                return;
            }
            prewarmRunning = false;
            observers = new ArrayList<>(prewarmObservers);
        }
        if (outcome == NumberAuthState.AVAILABLE) {
            markAvailable();
        } else if (outcome == NumberAuthState.UNAVAILABLE) {
            markUnavailable();
        } else {
            // Any outcome other than AVAILABLE or UNAVAILABLE is recorded as ERROR.
            markError();
        }
        // The gate records success only for AVAILABLE, so a later prewarm can begin after any
        // other outcome.
        prewarmGate.complete(outcome == NumberAuthState.AVAILABLE);
        for (Consumer<NumberAuthState> observer : observers) {
            try {
                observer.accept(outcome);
            } catch (RuntimeException ignored) {
            }
        }
    }
    public void markAvailable() { transition(NumberAuthState.AVAILABLE); }
    /**
     * Unlike markAvailable, this and markError also end any running attempt.
     */
    public void markUnavailable() { synchronized (lock) { attemptInProgress = false; } transition(NumberAuthState.UNAVAILABLE); }
    public void markError() { synchronized (lock) { attemptInProgress = false; } transition(NumberAuthState.ERROR); }
    /**
     * Admits one attempt at a time and only while AVAILABLE; for example, a second call before the
     * first attempt ends returns false.
     */
    public boolean beginAttempt() {
        synchronized (lock) {
            if (state != NumberAuthState.AVAILABLE || attemptInProgress) { return false; }
            attemptInProgress = true;
            return true;
        }
    }
    /**
     * Gateway and host of the running attempt, set by startSdkAttempt and detached by
     * closeSdkPage, dismissSdkPageAfterSuccess and invalidateAttempt, so a second close finds no
     * helper and quits nothing.
     */
    private AuthGateway activeHelper;
    private AttemptHost hostActivity;
    /**
     * Wraps the Activity and the helper; a null helper makes the attempt refuse to start.
     */
    public boolean startSdkAttempt(Activity activity,
                                   PhoneNumberAuthHelper helper,
                                   boolean protocolChecked,
                                   AttemptCallback callback) {
        return startSdkAttempt(new ActivityAttemptHost(activity),
                helper == null ? null : new PhoneAuthGateway(helper),
                protocolChecked,
                callback);
    }

    public boolean startSdkAttempt(AttemptHost activity,
                                   AuthGateway helper,
                                   boolean protocolChecked,
                                   AttemptCallback callback) {
        // Any null argument, a state other than AVAILABLE or an attempt already running returns
        // false with nothing changed.
        if (activity == null || helper == null || callback == null || !beginAttempt()) { return false; }
        // Tags this attempt's callbacks; any later close or invalidate bumps the number and
        // silences them.
        final long attemptGeneration = generation.incrementAndGet();

        synchronized (lock) {
            hostActivity = activity;
            activeHelper = helper;
        }
        AuthGateway.Callback authCallback = new AuthGateway.Callback() {
                // A success callback that classifies as retryable ends the attempt, quits the page
                // and is reported as a failure. Any other kind, page shown included, goes to
                // onToken with the attempt still running, so a later callback from the same
                // attempt is still delivered. The caller ends the attempt itself, for example
                // through dismissSdkPageAfterSuccess.
                @Override public void onTokenSuccess(String resultJson) {
                    dispatchSdkCallback(attemptGeneration, () -> {
                        NumberAuthResult result = classify(resultJson);
                        if (result.isRetryable()) {
                            finishAttempt();
                            closeSdkPage();
                            callback.onFailure(result);
                        } else {
                            callback.onToken(result);
                        }
                    });
                }

                @Override public void onTokenFailed(String resultJson) {
                    // A failed callback always ends the attempt first, which drops any further
                    // callbacks for it. Only retryable results also quit the page, and cancelled
                    // results go to onCancelled instead of onFailure.
                    dispatchSdkCallback(attemptGeneration, () -> {
                        finishAttempt();
                        NumberAuthResult result = classify(resultJson);
                        if (result.isRetryable()) {
                            closeSdkPage();
                        }
                        if (result.isCancelled()) {
                            callback.onCancelled();
                        } else {
                            callback.onFailure(result);
                        }
                    });
                }
            };
        try {
            // The listener is installed before the token request so that request's callbacks reach
            // this attempt; the SDK gets a 10000 ms timeout.
            helper.setListener(authCallback);
            helper.setProtocolChecked(protocolChecked);
            helper.getLoginToken(activity, 10000);
            return true;
        } catch (RuntimeException exception) {
            // Ends the attempt and quits any page that was opened before the exception. The
            // failure is posted to the host directly, as the ended attempt drops SDK callbacks.
            invalidateAttempt(attemptGeneration);
            if (activity.isActive()) {
                activity.runOnUiThread(() -> callback.onFailure(NumberAuthResult.failure("号码认证页启动失败")));
            }
            return false;
        }
    }

    /**
     * Ends any running attempt from outside: later SDK callbacks are dropped, and an open page is
     * quit on the host's UI thread.
     */
    public void invalidateAttempt() {
        invalidateAttempt(generation.incrementAndGet());
    }

    private void invalidateAttempt(long attemptGeneration) {
        AuthGateway helper;
        AttemptHost activity;
        // Bumping the generation and detaching the helper and host under the lock make any already
        // queued callback fail its check; the quit runs after the lock is released.
        synchronized (lock) {
            generation.incrementAndGet();
            attemptInProgress = false;
            helper = activeHelper;
            activity = hostActivity;
            activeHelper = null;
            hostActivity = null;
        }
        quitOnMain(activity, helper);
    }

    /**
     * Runs action on the host's UI thread only if the attempt is still current and running and the
     * host is active. The check is repeated on the UI thread because the attempt may be ended
     * between posting and running.
     */
    private void dispatchSdkCallback(long attemptGeneration, Runnable action) {
        final AttemptHost activity;
        synchronized (lock) {
            activity = hostActivity;
            if (attemptGeneration != generation.get() || !attemptInProgress) {
                return;
            }
        }
        if (activity == null || !activity.isActive()) {
            return;
        }
        activity.runOnUiThread(() -> {
            synchronized (lock) {
                if (attemptGeneration != generation.get() || !attemptInProgress) {
                    return;
                }
            }
            if (!activity.isActive()) {
                return;
            }
            action.run();
        });
    }

    /**
     * Ends the attempt the same way invalidateAttempt does and quits the page; a repeated call
     * still bumps the generation but has no helper left to quit.
     */
    public void closeSdkPage() {
        AuthGateway helper;
        AttemptHost activity;
        synchronized (lock) {
            generation.incrementAndGet();
            attemptInProgress = false;
            helper = activeHelper;
            activity = hostActivity;
            activeHelper = null;
            hostActivity = null;
        }
        quitOnMain(activity, helper);
    }

    private void quitOnMain(AttemptHost activity, AuthGateway helper) {
        if (helper == null) {
            return;
        }
        // A throw from quitLoginPage is swallowed.
        Runnable quit = () -> {
            try {
                helper.quitLoginPage();
            } catch (RuntimeException ignored) {
            }
        };
        // With no active host the page is not quit at all, since the quit is only ever posted to
        // the host's UI thread.
        if (activity == null || !activity.isActive()) {
            return;
        }
        activity.runOnUiThread(quit);
    }

    /**
     * Decides whether a result is a privacy cancel; classify treats a match as cancelled.
     */
    private final Predicate<String> privacyCancelClassifier;

    public NumberAuthCoordinator(Predicate<String> privacyCancelClassifier) {
        // A null classifier falls back to the built-in code check, which the no-argument
        // constructor always uses.
        this.privacyCancelClassifier = privacyCancelClassifier == null
                ? this::isSdkPrivacyCancel
                : privacyCancelClassifier;
    }

    public NumberAuthCoordinator() {
        this(null);
    }

    private boolean isPrivacyCancel(String resultJson) { return privacyCancelClassifier.test(resultJson); }

    private boolean isSdkPrivacyCancel(String resultJson) {
        try {
            // True only when the JSON code field equals 700007; unparseable input gives false.
            return "700007".equals(new JSONObject(resultJson).optString("code"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Checks run in order: code 600001 is page shown, and code 600000 with a non-blank token is
     * success. A privacy cancel or code 700000 is cancelled, and a msg naming an already existing
     * auth page is retryable. Anything else is a failure carrying msg. For example, code 600000
     * with token "  " and no msg falls through to a failure whose empty message NumberAuthResult
     * replaces with its fallback text. Unparseable input also gives that fallback failure.
     */
    private NumberAuthResult classify(String resultJson) {
        try {
            JSONObject json = new JSONObject(resultJson);
            String code = json.optString("code");
            if ("600001".equals(code)) { return NumberAuthResult.pageShown(); }
            if ("600000".equals(code) && !json.optString("token", "").trim().isEmpty()) { return NumberAuthResult.success(json.optString("token")); }
            if (isPrivacyCancel(resultJson) || "700000".equals(code)) { return NumberAuthResult.cancelled("已取消一键登录"); }
            String msg = json.optString("msg");
            if (msg.contains("授权页已存在") || msg.contains("auth page already exists")) {
                return NumberAuthResult.retryable("授权页状态需要重新进入");
            }
            return NumberAuthResult.failure(msg);
        } catch (Exception ignored) {
            return NumberAuthResult.failure("一键登录不可用，请使用短信验证码登录");
        }
    }
    /**
     * Clears the attempt flag without quitting the page or bumping the generation. If the state is
     * AVAILABLE, listeners get AVAILABLE again even though the state did not change, which
     * transition would have skipped.
     */
    public void cancelPrivacy() {
        synchronized (lock) {
            attemptInProgress = false;
            if (state != NumberAuthState.AVAILABLE) { return; }
        }
        notifyListeners(NumberAuthState.AVAILABLE);
    }
    /**
     * Clears only the flag: the page stays open and the generation is unchanged, yet
     * dispatchSdkCallback drops further callbacks because the flag is false.
     */
    public void finishAttempt() {
        synchronized (lock) { attemptInProgress = false; }
    }

    /**
     * Same steps as closeSdkPage: ends the attempt, silences its callbacks and quits the page.
     */
    public void dismissSdkPageAfterSuccess() {
        AuthGateway helper;
        AttemptHost activity;
        synchronized (lock) {
            generation.incrementAndGet();
            attemptInProgress = false;
            helper = activeHelper;
            activity = hostActivity;
            activeHelper = null;
            hostActivity = null;
        }
        quitOnMain(activity, helper);
    }
    /**
     * A null listener is ignored; a listener added twice is notified twice.
     */
    public void addListener(Listener listener) {
        if (listener == null) return;
        synchronized (lock) { listeners.add(listener); }
    }
    public void removeListener(Listener listener) { synchronized (lock) { listeners.remove(listener); } }
    /**
     * Setting the current state again notifies no one.
     */
    private void transition(NumberAuthState newState) {
        synchronized (lock) {
            if (state == newState) return;
            state = newState;
        }
        notifyListeners(newState);
    }
    /**
     * Listeners run on a snapshot outside the lock, so they may add or remove listeners or call
     * back into the coordinator; one throwing does not stop the rest.
     */
    private void notifyListeners(NumberAuthState newState) {
        List<Listener> snapshot;
        synchronized (lock) { snapshot = new ArrayList<>(listeners); }
        for (Listener listener : snapshot) { try { listener.onStateChanged(newState); } catch (RuntimeException ignored) {} }
    }
}
