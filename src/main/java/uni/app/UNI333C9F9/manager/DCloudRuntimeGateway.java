/*
 * Adapts the DCloud uni mini-program SDK singleton to RuntimeGateway: it releases a wgt package to
 * the run path, opens a mini-app, and shows, closes or queries it. One static field records the
 * instance returned by the most recent openUniMP, and every gateway object shares it. showUniMP,
 * closeUniMP and isRunning act only on that instance, so they return false until an open has
 * succeeded. The static onClosed clears the field when the matching mini-app closes.
 */
package uni.app.UNI333C9F9.manager;

import android.content.Context;
import android.util.Log;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.unimp.config.IUniMPReleaseCallBack;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration;

import org.json.JSONObject;

import uni.app.UNI333C9F9.uni.UniMPSplashView;

public final class DCloudRuntimeGateway implements RuntimeGateway {
    private static final String TAG = "DCloudRuntimeGateway";
    /**
     * Static so every gateway and the static onClosed see the same instance; volatile so a write
     * from one thread is visible to reads on another.
     */
    private static volatile IUniMP activeUniMP;

    private final Context context;

    public DCloudRuntimeGateway(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        // The application context is kept so that the gateway does not hold on to an activity; the
        // given context is used only when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
    }

    @Override
    public void releaseWgt(String appId, String wgtPath, ReleaseCallback callback) {
        UniMPReleaseConfiguration configuration = new UniMPReleaseConfiguration();
        configuration.wgtPath = wgtPath;
        // The SDK unpacks the wgt with whatever WgtCrypto.password() returns, so changing that
        // value changes how every release is opened.
        configuration.password = WgtCrypto.password();
        DCUniMPSDK.getInstance().releaseWgtToRunPath(appId, configuration, new IUniMPReleaseCallBack() {
            @Override
            public void onCallBack(int code, Object argument) {
                Log.d(TAG, "releaseWgtToRunPath code=" + code + " args=" + argument);
                if (callback != null) {
                    // A null argument is passed on as "" so the callback always gets non-null
                    // text; the code is passed unchanged, and a null callback just drops the
                    // result.
                    callback.onResult(code, argument == null ? "" : String.valueOf(argument));
                }
            }
        });
    }

    @Override
    public void openUniMP(String appId, String redirectPath, JSONObject extraData) {
        UniMPOpenConfiguration configuration = new UniMPOpenConfiguration();
        // For example, " /pages/home " becomes "pages/home"; an empty result leaves path and
        // redirectPath unset.
        String normalizedRedirectPath = normalizeRedirectPath(redirectPath);
        if (!normalizedRedirectPath.isEmpty()) {
            configuration.path = normalizedRedirectPath;
            configuration.redirectPath = normalizedRedirectPath;
        }
        if (extraData != null) {
            // The same JSON object is passed as both extraData and arguments.
            configuration.extraData = extraData;
            configuration.arguments = extraData;
        }
        configuration.splashClass = UniMPSplashView.class;
        try {
            IUniMP instance = DCUniMPSDK.getInstance().openUniMP(context, appId, configuration);
            // This is overwritten even with a null result, which makes show, close and isRunning
            // return false afterwards.
            activeUniMP = instance;
            Log.d(TAG, "openUniMP appId=" + appId + " redirectPath=" + normalizedRedirectPath
                    + " instance=" + (instance == null ? "null" : instance.getAppid()));
        } catch (Exception error) {
            Log.e(TAG, "openUniMP failed appId=" + appId, error);
            // The failure is rethrown unchecked, and activeUniMP keeps whatever instance it held
            // before.
            throw new IllegalStateException("openUniMP failed: " + appId, error);
        }
    }

    @Override
    public boolean isAppInstalled(String appId) {
        // A null or empty appId gives false without calling the SDK.
        return appId != null && !appId.isEmpty() && DCUniMPSDK.getInstance().isExistsApp(appId);
    }

    @Override
    public JSONObject getAppVersionInfo(String appId) {
        return appId == null || appId.isEmpty() ? null : DCUniMPSDK.getInstance().getAppVersionInfo(appId);
    }

    @Override
    public boolean showUniMP() {
        // The volatile field is read once, so the null check and the call use the same instance
        // even if onClosed clears it concurrently.
        IUniMP instance = activeUniMP;
        return instance != null && instance.showUniMP();
    }

    /**
     * Trims first, then strips every leading slash: " //a/b" gives "a/b", "/" gives "", and null
     * gives "".
     */
    static String normalizeRedirectPath(String redirectPath) {
        if (redirectPath == null) {
            return "";
        }
        String value = redirectPath.trim();
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        return value;
    }

    @Override
    public boolean closeUniMP() {
        IUniMP instance = activeUniMP;
        if (instance == null) {
            return false;
        }
        // Closing does not clear activeUniMP; only onClosed does.
        return instance.closeUniMP();
    }

    @Override
    public boolean isRunning(String appId) {
        IUniMP instance = activeUniMP;
        // A null appId matches whichever instance is active.
        return instance != null
                && (appId == null || appId.equals(instance.getAppid()))
                && instance.isRunning();
    }

    /**
     * Clears the shared instance only when appId is null or matches the active app, so a close for
     * a different app leaves it in place.
     */
    public static void onClosed(String appId) {
        IUniMP instance = activeUniMP;
        if (instance == null || appId == null || appId.equals(instance.getAppid())) {
            activeUniMP = null;
        }
    }
}
