/*
 * Supplies device identifiers only after privacy consent. The Android ID is read on demand. The
 * OAID is fetched once through the MDID SDK and cached in a volatile static. initializeOaidAsync
 * starts the SDK on the main looper and uses oaidInitializing, under OAID_LOCK, to stop concurrent
 * starts; the SDK callback stores the value, clears the flag and wakes waiters. getOaid with a
 * timeout triggers that start, then waits on the lock until a value arrives, initialization ends
 * or time runs out. The MD5 variants return lowercase hex or an empty string.
 */
package uni.app.UNI333C9F9.privacy;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import uni.app.UNI333C9F9.App;

public final class DeviceIdProvider {
    private static final String TAG = "DeviceIdProvider";
    private static final Object OAID_LOCK = new Object();

    private static volatile String oaid = "";
    private static volatile boolean oaidInitializing;

    private DeviceIdProvider() {
    }

    public static String getPreferredDeviceId() {
        App app = App.getInstance();
        // With no App instance or no consent, "" is returned without reading Settings, and callers
        // treat "" as no id.
        if (app == null || !App.isPrivacyConsentGranted()) {
            return "";
        }
        String value = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        return value == null ? "" : value.trim();
    }

    public static String getAndroidIdMd5() {
        String value = getPreferredDeviceId();
        return value.isEmpty() ? "" : md5(value);
    }

    public static String getOaid() {
        return oaid;
    }

    public static String getOaid(long timeoutMillis) {
        if (!oaid.isEmpty()) {
            return oaid;
        }
        initializeOaidAsync();
        // A negative timeout counts as 0, so the loop breaks on its first check and returns
        // whatever is cached.
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMillis);
        synchronized (OAID_LOCK) {
            // Waiting ends when a value is set, when initialization finishes even without a value,
            // or at the deadline; the remaining time is recomputed after each wakeup.
            while (oaid.isEmpty() && oaidInitializing) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    break;
                }
                try {
                    OAID_LOCK.wait(remaining);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see the interruption.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return oaid;
    }

    public static String getOaidMd5() {
        return oaid.isEmpty() ? "" : md5(oaid);
    }

    public static String getOaidMd5(long timeoutMillis) {
        String value = getOaid(timeoutMillis);
        return value.isEmpty() ? "" : md5(value);
    }

    private static String md5(String value) {
        // Blank input or a literal "null" gives "" instead of a hash.
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim())) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(32);
            for (byte item : digest) {
                // Masking with 0xff maps the signed byte to 0..255 so each byte prints as exactly
                // two digits, e.g. -1 gives "ff"; a 16-byte digest gives 32 characters.
                builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return builder.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    public static void initializeOaidAsync() {
        App app = App.getInstance();
        synchronized (OAID_LOCK) {
            // Testing and setting the flag under the lock means only one caller starts the SDK;
            // the others just log why they skipped.
            if (app == null || !App.isPrivacyConsentGranted() || oaidInitializing || !oaid.isEmpty()) {
                Log.d(TAG, "OAID init skipped: app=" + (app != null)
                        + ", consent=" + App.isPrivacyConsentGranted()
                        + ", initializing=" + oaidInitializing
                        + ", cached=" + !oaid.isEmpty());
                return;
            }
            oaidInitializing = true;
        }

        Log.d(TAG, "OAID init started");
        Runnable task = () -> {
            try {
                int initResult = MdidSdkHelper.InitSdk(app, true, new IIdentifierListener() {
                    @Override
                    public void OnSupport(boolean supported, IdSupplier supplier) {
                        synchronized (OAID_LOCK) {
                            String readValue = supplier == null ? "" : supplier.getOAID();
                            // Only a supported, non-blank, non-"null" value is stored, trimmed and
                            // lowercased; otherwise oaid keeps its previous value.
                            if (supported && readValue != null && !readValue.trim().isEmpty()
                                    && !"null".equalsIgnoreCase(readValue.trim())) {
                                oaid = readValue.trim().toLowerCase(Locale.ROOT);
                            }
                            Log.d(TAG, "OAID callback: supported=" + supported
                                    + ", supplier=" + (supplier != null)
                                    + ", valuePresent=" + !oaid.isEmpty()
                                    + ", md5=" + getOaidMd5());
                            // The flag is cleared and waiters are notified even when no value was
                            // stored, so getOaid stops waiting.
                            oaidInitializing = false;
                            OAID_LOCK.notifyAll();
                        }
                    }
                });
                Log.d(TAG, "OAID InitSdk returned: " + initResult);
            } catch (Throwable throwable) {
                Log.w(TAG, "OAID init failed: " + throwable.getClass().getSimpleName()
                        + ": " + throwable.getMessage());
                synchronized (OAID_LOCK) {
                    oaidInitializing = false;
                    OAID_LOCK.notifyAll();
                }
            }
        };

        // The SDK is always started on the main thread: inline when already there, otherwise
        // posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
