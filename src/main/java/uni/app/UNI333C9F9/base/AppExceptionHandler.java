package uni.app.UNI333C9F9.base;

import android.content.Context;
import android.util.Log;

/** Logs an uncaught crash, then hands it on to the handler that was installed before. */
public final class AppExceptionHandler {
    private AppExceptionHandler() {
    }

    public static void install(Context context) {
        // Captured before the replacement is installed, so the crash still reaches the earlier
        // handler after it is logged.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            Log.e("AppExceptionHandler", "uncaught crash in " + thread.getName()
                    + " (" + context.getPackageName() + ")", error);
            // With no earlier handler, nothing happens after the log.
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }
}
