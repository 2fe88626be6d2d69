package uni.app.UNI333C9F9.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Short toasts that may be requested from any thread; they always show on the main thread. */
public final class UiToast {

    private UiToast() {
    }

    public static void show(Context context, String message) {
        // The posted lambda captures the application context, not the caller's, so a pending toast
        // does not keep an activity alive.
        Context app = context.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(
                    () -> Toast.makeText(app, message, Toast.LENGTH_SHORT).show());
        }
    }
}
