/*
 * Runs a blocking Alipay SDK payment on a daemon worker thread and posts one boolean result to the
 * main looper, so the callback runs on the main thread.
 */
package uni.app.UNI333C9F9.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.util.Map;
import java.util.function.Consumer;

public final class AlipayPayManager {
    private AlipayPayManager() {
    }

    public static void pay(Activity activity, String orderInfo, Consumer<Boolean> callback) {
        Thread thread = new Thread(() -> {
            Map<String, String> result;
            try {
                result = new PayTask(activity).payV2(orderInfo, true);
            } catch (RuntimeException ignored) {
                result = null;
            }
            // Success only when resultStatus is exactly the string "9000"; a RuntimeException or a
            // missing result counts as failure.
            boolean success = result != null && "9000".equals(result.get("resultStatus"));
            new Handler(Looper.getMainLooper()).post(() -> callback.accept(success));
        }, "AlipayPayThread");
        thread.setDaemon(true);
        thread.start();
    }
}
