package uni.app.UNI333C9F9.manager;

import org.json.JSONObject;

import uni.app.UNI333C9F9.util.JsonValues;

final class WgtCachePolicy {
    private WgtCachePolicy() {
    }

    /**
     * A hit needs local info, an existing release state and a local version exactly equal to the
     * trimmed "name" of the HTTPS 200 body; empty versions never match.
     */
    static boolean isHit(WgtVersionInfo localInfo, boolean releaseStateExists,
                         JSONObject https200Body) {
        if (localInfo == null || !releaseStateExists || https200Body == null) {
            return false;
        }
        String localVersion = localInfo.version();
        String httpsVersion = JsonValues.optString(https200Body, "name", "").trim();
        return !localVersion.isEmpty()
                && !httpsVersion.isEmpty()
                && localVersion.equals(httpsVersion);
    }
}
