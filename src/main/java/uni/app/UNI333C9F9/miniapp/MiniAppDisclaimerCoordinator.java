package uni.app.UNI333C9F9.miniapp;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the mini app ids whose disclaimer has been granted, so repeated
 * opens of the same application can skip it.
 */
public final class MiniAppDisclaimerCoordinator {
    private final Set<String> grantedAppIds = new HashSet<>();

    public synchronized boolean isGranted(String appId) { return grantedAppIds.contains(normalize(appId)); }

    public synchronized void grant(String appId) {
        String value = normalize(appId);
        if (!value.isEmpty()) grantedAppIds.add(value);
    }

    /**
     * Ids are compared trimmed, so " a " and "a" share one grant. Null or blank ids are never
     * stored, so they never report granted.
     */
    private static String normalize(String value) { return value == null ? "" : value.trim(); }
}
