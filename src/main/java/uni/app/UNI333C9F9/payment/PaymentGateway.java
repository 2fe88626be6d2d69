package uni.app.UNI333C9F9.payment;

import android.app.Activity;

import uni.app.UNI333C9F9.model.PaymentParams;

/**
 * Payment provider boundary; results are reported through {@link Callback}.
 */
public interface PaymentGateway {
    interface Callback {
        void onResult(boolean success, boolean cancelled, String message);
    }

    /**
     * Returns nothing; the outcome arrives only through the callback.
     */
    void pay(Activity activity, PaymentParams params, Callback callback);
}
