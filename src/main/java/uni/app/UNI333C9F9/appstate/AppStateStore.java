/*
 * Keeps the current AppState behind one lock and pushes every changed state to subscribers. update
 * applies a reducer, and publish applies an event whose id has not been seen recently. Both swap
 * the state under the lock and queue a notification holding the new state and the subscriber list
 * of that moment. Whichever thread finds no dispatch running drains the queue outside the lock, so
 * listeners may call back into the store, and states arrive in the order they were set.
 */
package uni.app.UNI333C9F9.appstate;

import android.util.Log;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/**
 * Synchronized in-memory application state store.
 * Listener callbacks run outside the state lock and are serialized in state order.
 */
public final class AppStateStore {

    private static final String TAG = "AppStateStore";
    private static final int DEFAULT_EVENT_ID_WINDOW_CAPACITY = 256;

    private final Object lock = new Object();
    private final List<Subscription> subscriptions = new ArrayList<>();
    private final Set<String> publishedEventIds = new HashSet<>();
    private final ArrayDeque<String> publishedEventIdOrder = new ArrayDeque<>();
    private final Queue<Notification> notifications = new ArrayDeque<>();
    private final int eventIdWindowCapacity;
    private AppState state = AppState.empty();
    private boolean dispatching;

    public AppStateStore() { this(DEFAULT_EVENT_ID_WINDOW_CAPACITY); }

    AppStateStore(int eventIdWindowCapacity) {
        if (eventIdWindowCapacity <= 0) {
            throw new IllegalArgumentException("eventIdWindowCapacity must be positive");
        }
        this.eventIdWindowCapacity = eventIdWindowCapacity;
    }

    public AppState snapshot() {
        synchronized (lock) { return state; }
    }

    public void update(UnaryOperator<AppState> reducer) {
        Objects.requireNonNull(reducer, "reducer");
        boolean shouldDrain;
        synchronized (lock) {
            // The reducer runs under the lock; a null result throws before the state changes.
            AppState next = Objects.requireNonNull(reducer.apply(state), "reducer result");
            // Returning the same instance means no change and sends no notification.
            if (next == state) return;
            state = next;
            shouldDrain = enqueueLocked(next, new ArrayList<>(subscriptions));
        }
        // If another thread is already draining, that thread delivers this state, so update can
        // return before listeners have seen it.
        if (shouldDrain) drainNotifications();
    }

    public void publish(AppEvent event) {
        Objects.requireNonNull(event, "event");
        boolean shouldDrain;
        synchronized (lock) {
            // Duplicates within the window are dropped before reduce runs.
            if (publishedEventIds.contains(event.id())) return;
            AppState next = Objects.requireNonNull(event.reduce(state), "event result");
            // Remembered even when the event leaves the state unchanged, so a repeat with the same
            // id is still ignored; if reduce throws, the id is not kept.
            rememberEventIdLocked(event.id());
            if (next == state) return;
            state = next;
            shouldDrain = enqueueLocked(next, new ArrayList<>(subscriptions));
        }
        if (shouldDrain) drainNotifications();
    }

    private void rememberEventIdLocked(String eventId) {
        publishedEventIds.add(eventId);
        publishedEventIdOrder.addLast(eventId);
        // FIFO eviction: with capacity 2, publishing a, b, c forgets a, so a later event a is
        // applied again.
        if (publishedEventIdOrder.size() > eventIdWindowCapacity) {
            publishedEventIds.remove(publishedEventIdOrder.removeFirst());
        }
    }

    public Closeable subscribe(Consumer<AppState> listener) {
        Objects.requireNonNull(listener, "listener");
        Subscription subscription = new Subscription(listener);
        boolean shouldDrain;
        synchronized (lock) {
            subscriptions.add(subscription);
            // Only the new subscriber gets the current state as its first callback.
            List<Subscription> replay = new ArrayList<>(1);
            replay.add(subscription);
            shouldDrain = enqueueLocked(state, replay);
        }
        if (shouldDrain) drainNotifications();
        return subscription;
    }

    private boolean enqueueLocked(AppState snapshot, List<Subscription> targets) {
        notifications.add(new Notification(snapshot, targets));
        // When a drain is already running, the caller must not start another; the running loop
        // picks this notification up.
        if (dispatching) return false;
        dispatching = true;
        return true;
    }

    private void drainNotifications() {
        while (true) {
            Notification notification;
            synchronized (lock) {
                notification = notifications.poll();
                if (notification == null) {
                    // Cleared under the same lock that enqueues, so no notification can be queued
                    // after the final poll without a drainer.
                    dispatching = false;
                    return;
                }
            }
            // Delivered outside the lock to the subscribers captured when the state changed;
            // closed ones are skipped inside dispatch.
            for (Subscription subscription : notification.targets) {
                subscription.dispatch(notification.snapshot);
            }
        }
    }

    private final class Subscription implements Closeable {
        private final Object dispatchLock = new Object();
        private final Consumer<AppState> listener;
        private boolean active = true;

        private Subscription(Consumer<AppState> listener) { this.listener = listener; }

        private void dispatch(AppState snapshot) {
            // Holding dispatchLock during the callback makes close wait for a running callback, so
            // none runs after close returns on another thread.
            synchronized (dispatchLock) {
                if (!active) return;
                try {
                    listener.accept(snapshot);
                } catch (RuntimeException error) {
                    Log.w(TAG, "Subscriber callback failed: " + error.getClass().getSimpleName());
                }
            }
        }

        @Override
        public void close() {
            synchronized (dispatchLock) {
                if (!active) return;
                active = false;
            }
            synchronized (lock) { subscriptions.remove(this); }
        }
    }

    private static final class Notification {
        private final AppState snapshot;
        private final List<Subscription> targets;

        private Notification(AppState snapshot, List<Subscription> targets) {
            this.snapshot = snapshot;
            this.targets = targets;
        }
    }
}
