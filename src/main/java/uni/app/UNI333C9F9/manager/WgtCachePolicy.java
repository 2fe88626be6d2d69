package uni.app.UNI333C9F9.manager;

import org.json.JSONObject;

import uni.app.UNI333C9F9.util.JsonValues;

final class WgtCachePolicy {
    private WgtCachePolicy() {
    }

    /**
     * A hit needs the requested info, an installed app and a requested version exactly equal to the
     * trimmed "name" of the installed version info; empty versions never match.
     */
    static boolean isHit(WgtVersionInfo requestedInfo, boolean appInstalled,
                         JSONObject installedVersionInfo) {
        if (requestedInfo == null || !appInstalled || installedVersionInfo == null) {
            return false;
        }
        String requestedVersion = requestedInfo.version();
        String installedVersion = JsonValues.optString(installedVersionInfo, "name", "").trim();
        return !requestedVersion.isEmpty()
                && !installedVersion.isEmpty()
                && requestedVersion.equals(installedVersion);
    }
}
