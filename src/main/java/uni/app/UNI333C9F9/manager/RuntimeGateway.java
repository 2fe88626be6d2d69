/*
 * Abstracts the mini-app runtime into install, version, open, show, close and running queries;
 * releaseWgt reports its outcome asynchronously through ReleaseCallback as a code plus argument
 * text.
 */
package uni.app.UNI333C9F9.manager;

import org.json.JSONObject;

public interface RuntimeGateway {
    interface ReleaseCallback {
        void onResult(int code, String argumentText);
    }

    void releaseWgt(String appId, String wgtPath, ReleaseCallback callback);

    void openUniMP(String appId, String redirectPath, JSONObject extraData);

    boolean isAppInstalled(String appId);

    JSONObject getAppVersionInfo(String appId);

    boolean showUniMP();

    boolean closeUniMP();

    boolean isRunning(String appId);
}
