/*
 * Each execute call starts its own daemon thread that runs the task and then hands the success or
 * error callback to mainThread. Until App replaces mainThread, the callback runs on the worker
 * thread itself. Tasks from separate calls run in parallel with no ordering between them.
 */
package uni.app.UNI333C9F9.base;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import uni.app.UNI333C9F9.exception.AppException;

/**
 * Runs blocking work off the main thread and delivers exactly one callback through mainThread.
 */
public class BaseViewModel {

    /** Set by App.onCreate to post on the main looper. */
    public static volatile Consumer<Runnable> mainThread = Runnable::run;

    public static <T> void execute(Callable<T> task, Consumer<T> onSuccess, Consumer<AppException> onError) {
        Thread worker = new Thread(() -> {
            T result;
            try {
                result = task.call();
            } catch (AppException e) {
                // An AppException is passed on as thrown, keeping its message and authExpired
                // flag.
                mainThread.accept(() -> onError.accept(e));
                return;
            } catch (Throwable t) {
                // Any other throwable, errors included, is wrapped; a null or empty message
                // becomes the generic retry text.
                String message = t.getMessage() == null || t.getMessage().isEmpty()
                        ? "操作失败，请稍后重试" : t.getMessage();
                AppException error = new AppException(message, t);
                mainThread.accept(() -> onError.accept(error));
                return;
            }
            mainThread.accept(() -> onSuccess.accept(result));
        }, "base-view-model");
        worker.setDaemon(true);
        worker.start();
    }
}
