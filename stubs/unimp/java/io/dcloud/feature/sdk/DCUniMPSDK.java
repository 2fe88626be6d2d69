// Stand-in for the DCloud uniMP runtime (DCUniMPSDK): a mini-app is installed when
// files/apps/<appId>/www/manifest.json exists; openUniMP shows it in DCUniMPActivity. The
// mini-app's script is not run: sendNativeEvent stands in for it.
package io.dcloud.feature.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.unimp.DCUniMPActivity;
import io.dcloud.feature.unimp.DCUniMPJSCallback;
import io.dcloud.feature.unimp.config.IUniMPReleaseCallBack;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Keeps the application context from initialize and at most one running mini-app in current, which
 * openUniMP sets and onScreenClosed clears; onScreenClosed is called from DCUniMPActivity.finish,
 * or directly by closeUniMP when no live screen is found. Because each Running handle checks
 * current == this, an older handle stops counting as running once another app is opened or its
 * screen closes. The initialize method ignores its config argument and reports success at once,
 * and every path lookup throws until initialize has run.
 */
public final class DCUniMPSDK {
    public interface InitCallback {
        void onInitFinished(boolean isSuccess);
    }

    public interface CloseCallback {
        void onClose(String appid);
    }

    public interface EventCallback {
        void onUniMPEventReceive(String appid, String event, Object data, DCUniMPJSCallback callback);
    }

    private static final DCUniMPSDK INSTANCE = new DCUniMPSDK();

    private volatile Context context;
    private volatile CloseCallback closeCallback;
    private volatile EventCallback eventCallback;
    private volatile Running current;

    private DCUniMPSDK() {
    }

    public static DCUniMPSDK getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, DCSDKInitConfig config, InitCallback callback) {
        this.context = context.getApplicationContext();
        // Once per process: nothing is running yet.
        current = null;
        if (callback != null) {
            callback.onInitFinished(true);
        }
    }

    public void setUniMPOnCloseCallBack(CloseCallback callback) {
        closeCallback = callback;
    }

    public void setOnUniMPEventCallBack(EventCallback callback) {
        eventCallback = callback;
    }

    public boolean isExistsApp(String appId) {
        return new File(wwwDir(appId), "manifest.json").isFile();
    }

    /** {"name", "code"} of the installed package's manifest "version"; null when not installed. */
    public JSONObject getAppVersionInfo(String appId) {
        JSONObject version = readManifest(appId).optJSONObject("version");
        if (version == null) {
            return null;
        }
        try {
            return new JSONObject().put("name", version.opt("name")).put("code", version.opt("code"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Unpacks the wgt (a zip) at configuration.wgtPath into the app's www folder. */
    public void releaseWgtToRunPath(String appId, UniMPReleaseConfiguration configuration,
                                    IUniMPReleaseCallBack callback) {
        File www = wwwDir(appId);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(configuration.wgtPath))) {
            delete(www);
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File target = new File(www, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    for (int read; (read = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            callback.onCallBack(1, www.getPath());
        } catch (Exception e) {
            callback.onCallBack(-1, e.getMessage());
        }
    }

    /**
     * Starts the runtime screen on configuration.path (the entry page when null) with the
     * configured splash view. Fails when the app is not installed.
     */
    public IUniMP openUniMP(Context context, String appId, UniMPOpenConfiguration configuration) {
        if (!isExistsApp(appId)) {
            throw new IllegalStateException("mini-app not installed: " + appId);
        }
        Intent intent = new Intent(context, DCUniMPActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(DCUniMPActivity.EXTRA_APP_ID, appId)
                .putExtra(DCUniMPActivity.EXTRA_PATH, configuration.path)
                .putExtra(DCUniMPActivity.EXTRA_SPLASH, configuration.splashClass == null
                        ? null : configuration.splashClass.getName());
        context.startActivity(intent);
        Running running = new Running(appId, intent);
        current = running;
        return running;
    }

    /** Stands in for the mini-app's script sending an event to the host; the answer goes to callback. */
    public void sendNativeEvent(String appId, String event, Object data, DCUniMPJSCallback callback) {
        EventCallback receiver = eventCallback;
        if (receiver != null) {
            receiver.onUniMPEventReceive(appId, event, data, callback);
        }
    }

    /** Called by the runtime screen when it finishes: the app stops and the close callback fires. */
    public void onScreenClosed(String appId) {
        Running running = current;
        if (running == null || !running.appId.equals(appId)) {
            return;
        }
        current = null;
        CloseCallback callback = closeCallback;
        if (callback != null) {
            callback.onClose(appId);
        }
    }

    /** The installed package's manifest.json, empty when it is missing or unreadable. */
    public JSONObject readManifest(String appId) {
        try {
            File manifest = new File(wwwDir(appId), "manifest.json");
            return new JSONObject(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public File wwwDir(String appId) {
        if (context == null) {
            throw new IllegalStateException("DCUniMPSDK is not initialized");
        }
        return new File(new File(new File(context.getFilesDir(), "apps"), appId), "www");
    }

    private static void delete(File target) {
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        target.delete();
    }

    private final class Running implements IUniMP {
        private final String appId;
        private final Intent intent;

        Running(String appId, Intent intent) {
            this.appId = appId;
            this.intent = intent;
        }

        @Override
        public String getAppid() {
            return appId;
        }

        @Override
        public boolean showUniMP() {
            if (!isRunning()) {
                return false;
            }
            context.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            return true;
        }

        @Override
        public boolean closeUniMP() {
            if (!isRunning()) {
                return false;
            }
            Activity screen = DCUniMPActivity.shown(appId);
            if (screen != null) {
                screen.finish();
            } else {
                onScreenClosed(appId);
            }
            return true;
        }

        @Override
        public boolean isRunning() {
            return current == this;
        }
    }
}
