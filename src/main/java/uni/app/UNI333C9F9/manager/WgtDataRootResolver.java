/*
 * Resolves per-app directories from a context. The SDK runtime root is "apps" beside the external
 * files directory, in that directory's parent, while the wgt root is "apps/<appId>" under internal
 * files. appId is validated through WgtManager.isValidAppId before it becomes a path segment. A
 * null context throws IllegalArgumentException, and unavailable external storage throws
 * IllegalStateException.
 */
package uni.app.UNI333C9F9.manager;

import android.content.Context;

import java.io.File;

public final class WgtDataRootResolver {
    private WgtDataRootResolver() {
    }

    public static File resolveAppsRoot(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        File externalFiles = context.getExternalFilesDir(null);
        File parent = externalFiles == null ? null : externalFiles.getParentFile();
        if (parent == null) {
            throw new IllegalStateException("DCloud UniMP runtime storage is unavailable");
        }
        return new File(parent, "apps");
    }

    public static File resolveAppRoot(Context context, String appId) {
        validateAppId(appId);
        return new File(resolveAppsRoot(context), appId);
    }

    public static File resolveWgtAppRoot(Context context, String appId) {
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        validateAppId(appId);
        return new File(new File(context.getFilesDir(), "apps"), appId);
    }

    static void validateAppId(String appId) {
        if (!WgtManager.isValidAppId(appId)) {
            throw new IllegalArgumentException("invalid appId: " + appId);
        }
    }
}
