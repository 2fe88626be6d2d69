/*
 * Downloads, installs and opens mini-program packages, and clears their data, doing all blocking
 * work on one background thread and all UI and runtime calls on the main thread. open() validates
 * a version record, then either brings a running instance forward, opens an installed copy the
 * cache policy accepts, or streams a fresh package through the installer with progress shown in a
 * dialog before opening it. The static flags closing and opening, plus the per-instance busy flag,
 * keep open and close requests from overlapping. A shared-preferences marker is written before
 * each install and cleared after it, so an interrupted install is never taken as a cache hit.
 * clearCache() closes the app, deletes its data, storage and package folders, and reports through
 * callbacks; onHostDestroy() cancels pending work and shuts the thread down.
 */
package uni.app.UNI333C9F9.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.unimp.DCUniMPJSCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import uni.app.UNI333C9F9.state.GlobalAppState;
import uni.app.UNI333C9F9.ui.UiToast;
import uni.app.UNI333C9F9.ui.WgtProgressDialog;
import uni.app.UNI333C9F9.util.JsonValues;

/**
 * Downloads, installs, opens and clears uni-app Wgt mini-programs.
 *
 * <p>Flow: validate input, stream the Wgt through WgtStreamInstaller, open UniMP,
 * and clean temporary Wgt assets.
 */
public class WgtManager {

    private static final String TAG = "WgtManager";
    /**
     * Preferences file that holds the last opened app id and the install-in-progress marker.
     */
    private static final String PREFS = "wgt_manager";
    private static final String LAST_APP_ID = "last_app_id";
    /**
     * RESOURCE_SYNC_STATE is 1 from the start of an install until it completes, and 0 otherwise;
     * RESOURCE_SYNC_ID and RESOURCE_SYNC_REV name the app and version being installed.
     */
    private static final String RESOURCE_SYNC_STATE = "resource_sync_state";
    private static final String RESOURCE_SYNC_ID = "resource_sync_id";
    private static final String RESOURCE_SYNC_REV = "resource_sync_rev";
    /**
     * Static and volatile because it is written on the main thread by openUniMP() and read by
     * currentAppId() and wgtVersionName() from any thread, across all instances.
     */
    private static volatile String lastOpenedAppId;

    public static final String CUSTOMER_SERVICE_URL =
            "https://work.weixin.qq.com/kfid/YOUR_KFID";

    private final Context context;
    /**
     * Used by executor tasks to move dialog updates, runtime calls and bridge callbacks onto the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so open tasks and cache clears run one at a time in submission order
     * and never touch the same folders at once.
     */
    private final ExecutorService executor;
    private final WgtStreamInstaller streamInstaller;
    private final RuntimeGateway runtime;
    private final WgtProgressDialog progressDialog;
    /**
     * Set when an open task is accepted and cleared in that task's finally block, whatever the
     * outcome.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Set by onHostDestroy(); background steps and posted UI work check it so nothing continues
     * after the host is gone.
     */
    private volatile boolean destroyed = false;
    /**
     * Holds the most recently constructed instance; onHostDestroy() clears it only if it still
     * points to that instance.
     */
    private static volatile WgtManager activeManager;
    private volatile Future<?> activeWgtTask;
    /**
     * Shared by all instances: true from closeCurrent() until onUniMPClosed(), while open()
     * refuses to start.
     */
    private static final AtomicBoolean closing = new AtomicBoolean(false);
    /**
     * Shared by all instances: true from an accepted open() until the app is shown, opened or the
     * open fails, and reset by onHostDestroy().
     */
    private static final AtomicBoolean opening = new AtomicBoolean(false);
    // Weak reference so the tracked WgtActivity is not leaked.
    private static WeakReference<Activity> wgtActivityRef = new WeakReference<>(null);

    public WgtManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        // The dialog is built from the caller's context, while the manager keeps the application
        // context when one exists.
        progressDialog = new WgtProgressDialog(context);
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        // The worker thread is a daemon, so it never keeps the process alive on its own.
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "wgt-manager");
            thread.setDaemon(true);
            return thread;
        });
        streamInstaller = new WgtStreamInstaller(okHttpClient());
        runtime = new DCloudRuntimeGateway(this.context);
        activeManager = this;
        // At startup, removes leftover package files in the cache directory and temporary install
        // files under files/apps.
        cleanupPlainWgtPackages(this.context.getCacheDir());
        WgtStreamInstaller.cleanupTemporaryFiles(new File(this.context.getFilesDir(), "apps"));
        // The persisted id is restored only if it still matches the app id pattern; otherwise
        // lastOpenedAppId keeps its current value.
        String persisted = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(LAST_APP_ID, null);
        if (isValidAppId(persisted)) {
            lastOpenedAppId = persisted;
        }
    }

    public static void openCustomerService(Context context) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be the application context, as
        // in handleBridgeEvent(). If no app can handle the link, it is only logged.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CUSTOMER_SERVICE_URL));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Log.w(TAG, "no activity can open customer service url", exception);
        }
    }

    public void open(WgtVersionInfo info) {
        open(info, false);
    }

    public void open(WgtVersionInfo info, boolean forceRefresh) {
        if (destroyed) {
            return;
        }
        // validate() returns a user-facing message or null; any message is shown as a toast and
        // nothing is queued.
        String validationError = validate(info);
        if (validationError != null) {
            UiToast.show(context, validationError);
            return;
        }
        // If a close is still pending (the app is running or an activity is still tracked), the
        // open is refused. Otherwise the flag is taken as stale and reset, because the close
        // callback never arrived.
        if (closing.get()) {
            if (runtime.isRunning(info.appId()) || currentWgtActivity() != null) {
                UiToast.show(context, "小程序正在退出，请稍后再试");
                return;
            }
            onUniMPClosed();
            Log.w(TAG, "reset stale closing state before open appId=" + info.appId());
        }
        // Only one open may be in flight across all instances; a second caller gets a toast and
        // returns at once.
        if (!opening.compareAndSet(false, true)) {
            UiToast.show(context, "小程序正在打开，请稍后再试");
            return;
        }
        // busy guards the background open task.
        if (!busy.compareAndSet(false, true)) {
            // busy can still be set while a previous task finishes its finally block, so opening
            // is released again here to avoid leaving it stuck.
            opening.set(false);
            UiToast.show(context, "正在处理中");
            return;
        }
        // Save the future so onHostDestroy() can cancel it while blocked in I/O.
        activeWgtTask = executor.submit(() -> {
            // The Future is kept so onHostDestroy() can interrupt this task while it is blocked in
            // a download.
            try {
                if (destroyed || Thread.currentThread().isInterrupted()) {
                    return;
                }
                String appId       = info.appId();
                // An already running instance is only brought forward on the main thread; opening
                // is cleared there in every case, even if the runtime cannot show it.
                if (runtime.isRunning(appId)) {
                    if (destroyed) {
                        return;
                    }
                    mainHandler.post(() -> {
                        try {
                            if (!runtime.showUniMP()) {
                                Log.w(TAG, "running uniMP could not be shown appId=" + appId);
                            }
                        } finally {
                            opening.set(false);
                        }
                    });
                    return;
                }
                // A cache hit needs all of these: no forced refresh, a readable manifest with no
                // pending install marker for this app, and WgtCachePolicy accepting the request
                // against the runtime's installed state and version info.
                boolean localResourceHit = !forceRefresh
                        && hasWgtRuntimeAssets(appId)
                        && WgtCachePolicy.isHit(info, runtime.isAppInstalled(appId),
                        runtime.getAppVersionInfo(appId));
                if (localResourceHit) {
                    Log.d(TAG, "local data ready id=" + appId + " rev=" + info.version());
                    mainHandler.post(() -> openUniMP(info));
                    return;
                }
                if (destroyed || Thread.currentThread().isInterrupted()) {
                    return;
                }
                mainHandler.post(() -> showProgress(info.name));
                File wgtAppRoot     = WgtDataRootResolver.resolveWgtAppRoot(context, appId);
                File runtimeAppRoot = WgtDataRootResolver.resolveAppRoot(context, appId);
                File doc        = new File(runtimeAppRoot, "doc");
                File dbFile     = new File(doc, "miniapp_data/db/data.db");
                // Existing app data is kept only when the previous install finished (no marker for
                // this app) and the database file is non-empty. For example, after an interrupted
                // install the marker is still set, so preserveData is false.
                boolean preserveData = !isInstallInProgress(appId)
                        && dbFile.isFile()
                        && dbFile.length() > 0L;
                // Mark the install as in progress so an interrupted install is not taken as a cache hit.
                markInstallInProgress(info);
                // Blocks the worker thread until the stream is installed into both roots. Progress
                // is posted to the dialog; completion is signalled by this call returning, and
                // onComplete does nothing.
                streamInstaller.install(info.url, info.size, appId, wgtAppRoot, runtimeAppRoot, preserveData,
                        info.isEncrypted(), new WgtCallbacks.ProgressCallback() {
                            @Override
                            public void onProgress(String step, int percent) {
                                mainHandler.post(() -> updateProgress(step, percent));
                            }
                            @Override
                            public void onComplete(boolean success, String message) {
                            }
                        });
                // If the task was cancelled during install, it returns without clearing the
                // marker, so the next open installs again instead of using a partial package.
                if (destroyed || Thread.currentThread().isInterrupted()) {
                    return;
                }
                markInstallComplete();
                mainHandler.post(() -> openUniMP(info));
            } catch (Exception e) {
                // Cancellation and interruption end the task silently; onHostDestroy(), which
                // triggers them, already resets opening and busy.
                if (destroyed || e instanceof InterruptedIOException
                        || e instanceof InterruptedException
                        || Thread.currentThread().isInterrupted()) {
                    return;
                }
                opening.set(false);
                Log.e(TAG, "open failed appId=" + info.appId(), e);
                mainHandler.post(() -> {
                    dismissProgress();
                    UiToast.show(context, "打开失败: " + e.getMessage());
                });
            } finally {
                // busy is released in every outcome, while opening stays set until openUniMP()
                // runs on the main thread, so a second open is still refused in between.
                busy.set(false);
            }
        });
    }

    private static void deletePlainWgtPackage(File wgtFile) {
        if (wgtFile != null && wgtFile.isFile() && !wgtFile.delete()) {
            Log.w(TAG, "cannot delete temporary plain WGT package: " + wgtFile.getAbsolutePath());
        }
    }

    /**
     * Scans only the top level of the cache directory and deletes plain files ending in ".wgt";
     * listFiles() returns null on an I/O error, which ends the scan.
     */
    static void cleanupPlainWgtPackages(File cacheDir) {
        if (cacheDir == null || !cacheDir.isDirectory()) {
            return;
        }
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".wgt")) {
                deletePlainWgtPackage(file);
            }
        }
    }

    /**
     * Runs on the main thread, posted by the open task; it clears opening in every path, including
     * the early return after destruction.
     */
    private void openUniMP(WgtVersionInfo info) {
        if (destroyed) {
            opening.set(false);
            return;
        }
        // The id is persisted before opening, so currentAppId() can find it after a restart.
        lastOpenedAppId = info.appId();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(LAST_APP_ID, lastOpenedAppId)
                .apply();
        JSONObject extraData = new JSONObject();
        try {
            // Pass the entry path and its query string to the mini-program as extra data.
            String entry = info.defaultPage == null ? "" : info.defaultPage;
            // For example, defaultPage "pages/index?id=5" gives path "pages/index?id=5" (query
            // still included) and query "id=5"; a null page gives "" for both.
            extraData.put("path", entry);
            int queryStart = entry.indexOf('?');
            extraData.put("query", queryStart >= 0 ? entry.substring(queryStart + 1) : "");
            // The token is added only when it is non-empty, so the mini-program sees no token key
            // otherwise.
            String token = GlobalAppState.get().getAccessToken();
            if (token != null && !token.isEmpty()) {
                extraData.put("token", token);
            }
        } catch (JSONException ignored) {
        }
        try {
            // The runtime gets the original defaultPage, which may be null, while extraData
            // carries the normalised values.
            runtime.openUniMP(info.appId(), info.defaultPage, extraData);
            mainHandler.post(this::dismissProgress);
        } catch (RuntimeException e) {
            mainHandler.post(() -> {
                dismissProgress();
                UiToast.show(context, "打开失败: " + e.getMessage());
            });
        } finally {
            opening.set(false);
        }
    }

    private boolean hasWgtRuntimeAssets(String appId) {
        // A pending install marker for this app means the files on disk may be partial, so they
        // never count as assets.
        if (isInstallInProgress(appId)) {
            return false;
        }
        File appRoot = WgtDataRootResolver.resolveWgtAppRoot(context, appId);
        File manifest = new File(new File(appRoot, "www"), "manifest.json");
        if (!manifest.isFile() || manifest.length() <= 0L) {
            return false;
        }
        // The manifest counts as present only if up to 4 MiB of it, read with one read() call,
        // parses as a JSON object; any failure is logged and returns false.
        try (FileInputStream in = new FileInputStream(manifest)) {
            byte[] data = new byte[(int) Math.min(manifest.length(), 4L * 1024L * 1024L)];
            int read = in.read(data);
            if (read <= 0) {
                return false;
            }
            new JSONObject(new String(data, 0, read, "UTF-8"));
            return true;
        } catch (Exception e) {
            Log.w(TAG, "ignore incomplete WGT manifest: " + manifest, e);
            return false;
        }
    }

    private void markInstallInProgress(WgtVersionInfo info) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so isInstallInProgress() sees the marker right away in this process.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(RESOURCE_SYNC_STATE, 1)
                .putString(RESOURCE_SYNC_ID, info.appId())
                .putString(RESOURCE_SYNC_REV, info.version())
                .apply();
    }

    private void markInstallComplete() {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(RESOURCE_SYNC_STATE, 0)
                .remove(RESOURCE_SYNC_ID)
                .remove(RESOURCE_SYNC_REV)
                .apply();
    }

    private boolean isInstallInProgress(String appId) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The marker only counts for the app it names; an unfinished install of another app does
        // not affect this one.
        return preferences.getInt(RESOURCE_SYNC_STATE, 0) == 1
                && appId.equals(preferences.getString(RESOURCE_SYNC_ID, null));
    }

    /** Returns the tracked WgtActivity, or null if there is none. */
    public static Activity currentWgtActivity() {
        // Returns null once the tracked activity has been garbage collected or when none was ever
        // tracked.
        return wgtActivityRef.get();
    }

    public static WgtManager current() {
        return activeManager;
    }

    /** Handles bridge events sent by the mini-program. */
    public void handleBridgeEvent(String event, DCUniMPJSCallback callback) {
        // quit replies "accepted" before the close runs, since closeCurrent() is only posted.
        // clear-cache replies later from clearCache(). Unknown events get "unsupported".
        if ("wgt/quit".equals(event)) {
            mainHandler.post(this::closeCurrent);
            invokeBridgeCallback(callback, "accepted");
            return;
        }
        if ("wgt/feedback".equals(event)) {
            openCustomerService(context);
            invokeBridgeCallback(callback, "accepted");
            return;
        }
        if ("wgt/clear-cache".equals(event)) {
            // With no installed app, it replies "no_cache" and deletes nothing.
            String appId = currentAppId();
            if (appId == null) {
                invokeBridgeCallback(callback, "no_cache");
                return;
            }
            clearCache(appId,
                    () -> invokeBridgeCallback(callback, "ok"),
                    () -> invokeBridgeCallback(callback, "failed"));
            return;
        }
        invokeBridgeCallback(callback, "unsupported");
    }

    private void invokeBridgeCallback(DCUniMPJSCallback callback, String result) {
        // A null callback is skipped; others run on the main thread, and a failing callback is
        // logged instead of propagating.
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> {
            try {
                callback.invoke(result);
            } catch (RuntimeException exception) {
                Log.w(TAG, "bridge callback failed", exception);
            }
        });
    }

    /**
     * Closes the current UniMP. closing blocks open() while the close is pending;
     * onUniMPClosed() clears it, or it is cleared here when the runtime has nothing to close.
     */
    public void closeCurrent() {
        // The compare-and-set lets only the first of several concurrent close requests reach the
        // runtime.
        if (!closing.compareAndSet(false, true)) {
            return; // A close request is already in progress.
        }
        if (!runtime.closeUniMP()) {
            closing.set(false); // The runtime had nothing to close, so release immediately.
        }
    }

    /** Clears the global closing flag once the UniMP has closed. */
    public static void onUniMPClosed() {
        closing.set(false);
    }

    /** Returns the last opened installed appId, or one discovered under the apps directory. */
    public String currentAppId() {
        // Prefers the last opened id while the runtime still reports it installed; otherwise it
        // searches the apps folder and persists what it finds.
        if (isInstalled(lastOpenedAppId)) {
            return lastOpenedAppId;
        }
        String discovered = discoverInstalledAppId();
        if (discovered != null) {
            lastOpenedAppId = discovered;
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(LAST_APP_ID, discovered)
                    .apply();
        }
        return discovered;
    }

    private boolean isInstalled(String appId) {
        return isValidAppId(appId) && runtime.isAppInstalled(appId);
    }

    private String discoverInstalledAppId() {
        try {
            File appsDir = new File(context.getFilesDir(), "apps");
            // listFiles() gives no guaranteed order, so with several installed apps the first
            // match is not predictable.
            File[] children = appsDir.listFiles(File::isDirectory);
            if (children == null) {
                return null;
            }
            for (File child : children) {
                String appId = child.getName();
                if (!isValidAppId(appId) || !runtime.isAppInstalled(appId)) {
                    continue;
                }
                File www = new File(child, "www");
                // A folder counts only when the runtime reports the id installed and the folder
                // has either www/manifest.json or a releases directory.
                if (new File(www, "manifest.json").isFile()
                        || new File(child, "releases").isDirectory()) {
                    Log.d(TAG, "discovered installed WGT appId=" + appId
                            + " root=" + child.getAbsolutePath());
                    return appId;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot discover installed WGT app", e);
        }
        return null;
    }

    static boolean isValidAppId(String appId) {
        // Allows 1 to 128 characters, where the first is a letter, digit or underscore. For
        // example, "app.1" passes, while ".hidden" and "../x" fail, so an id cannot leave its
        // folder under the apps root.
        return appId != null && appId.matches("[A-Za-z0-9_][A-Za-z0-9._-]{0,127}");
    }

    /** Returns the "name" from the runtime's version info of the last opened app. */
    public String wgtVersionName() {
        // Reads the "name" field straight from the SDK's version info; a missing app id or any
        // exception gives null.
        if (lastOpenedAppId == null) {
            return null;
        }
        try {
            return JsonValues.optString(DCUniMPSDK.getInstance()
                    .getAppVersionInfo(lastOpenedAppId), "name", null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Closes the mini-program, then deletes its runtime data and storage, then its Wgt
     * resources, on the executor. onSuccess runs when everything was removed, onFailure otherwise.
     */
    public void clearCache(String appId, Runnable onSuccess) {
        // Without a failure callback, a failed clear is only logged.
        clearCache(appId, onSuccess, null);
    }

    /**
     * Runs on the worker thread, so it waits behind any open task already queued.
     */
    public void clearCache(String appId, Runnable onSuccess, Runnable onFailure) {
        executor.execute(() -> {
            try {
                cleanupPlainWgtPackages(context.getCacheDir());
                // Remove leftover temporary install files.
                WgtStreamInstaller.cleanupTemporaryFiles(new File(context.getFilesDir(), "apps"));
                // The id is checked before any path is built from it, so a bad id fails before
                // anything is deleted.
                WgtDataRootResolver.validateAppId(appId);
                // Data is removed only after the runtime has released it; a path that is still in
                // use fails deleteAndVerify() and reports onFailure.
                closeAndWait(appId); // Close the mini-program before deleting its data.
                releaseHostDatabaseConnections();
                File appRoot = WgtDataRootResolver.resolveAppRoot(context, appId);
                deleteAndVerify(appRoot);
                clearUniStorage(appId);
                clearDcStorage(appId);
                // A second close catches an instance that started during data deletion.
                // onUniMPClosed() then resets closing, since the close callback may never come for
                // these requests.
                closeAndWait(appId); // Close again before deleting the Wgt resources.
                onUniMPClosed();
                File wgtAppRoot = WgtDataRootResolver.resolveWgtAppRoot(context, appId);
                // Only these five folders under the package root are removed; the root itself
                // stays.
                deleteAndVerify(new File(wgtAppRoot, "www"));
                deleteAndVerify(new File(wgtAppRoot, "releases"));
                deleteAndVerify(new File(wgtAppRoot, "webcache"));
                deleteAndVerify(new File(wgtAppRoot, "cache"));
                deleteAndVerify(new File(wgtAppRoot, "dbfile"));
                // After a successful clear with no success callback, the task ends quietly.
                if (onSuccess == null) {
                    return;
                }
            } catch (RuntimeException exception) {
                Log.w(TAG, "clearCache failed", exception);
                if (onFailure != null) onFailure.run();
                return; // Do not call onSuccess when cleanup fails.
            }
            // onSuccess runs on the worker thread; a bridge callback moves itself to the main
            // thread through invokeBridgeCallback().
            onSuccess.run();
        });
    }

    /** Asks SQLite to release memory held by this process's connections. */
    private static void releaseHostDatabaseConnections() {
        // Failures are only logged, so clearing goes on even if SQLite cannot free memory.
        try {
            SQLiteDatabase.releaseMemory();
        } catch (RuntimeException exception) {
            Log.w(TAG, "release host database connections failed", exception);
        }
    }

    /** Closes the active UniMP and waits briefly until it is gone. */
    private void closeAndWait(String appId) {
        // Must not be called on the main thread, because the posted close could not run while that
        // thread waits on the latch. It waits up to 1 s for the close call, then polls every 50 ms
        // for up to 3 s more, about 4 s in all. If the app is still running after that, it returns
        // anyway.
        CountDownLatch done = new CountDownLatch(1);
        mainHandler.post(() -> {
            try {
                runtime.closeUniMP();
            } finally {
                done.countDown(); // Release the waiter even if closing throws.
            }
        });
        try {
            done.await(1, TimeUnit.SECONDS);
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
            while (System.nanoTime() < deadline && (runtime.isRunning(appId)
                    || currentWgtActivity() != null)) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the IllegalStateException ends clearCache()
            // through its failure path.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while closing WGT", e);
        }
    }

    private void clearUniStorage(String appId) {
        // commit() writes synchronously, so the storage is gone from disk before clearCache()
        // reports success.
        context.getSharedPreferences(appId + "_storages", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();
    }

    private void clearDcStorage(String appId) {
        try {
            // Deletes the rows of this app's table, named "DC_" plus the absolute hash code of the
            // id plus "_storage". A missing database returns early; any other error, such as a
            // missing table, is only logged and does not fail the clear.
            File dbFile = context.getDatabasePath("DCStorage");
            if (dbFile == null || !dbFile.isFile()) {
                return;
            }
            SQLiteDatabase database = SQLiteDatabase.openDatabase(
                    dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            try {
                database.execSQL("DELETE FROM DC_" + Math.abs(appId.hashCode()) + "_storage");
            } finally {
                database.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "dc storage clear failed appId=" + appId, e);
        }
    }

    /**
     * Recursively deletes a file or directory tree.
     * Missing paths are treated as already deleted.
     */
    private static void deleteRecursive(File target) {
        // A null or missing path counts as already deleted. Results of delete() are ignored here;
        // deleteAndVerify() checks whether the path is gone.
        if (target == null || !target.exists()) {
            return;
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // Delete the path itself after emptying any directory.
        target.delete();
    }

    /**
     * Throws when anything is left, which turns into onFailure in clearCache(); a path that never
     * existed passes.
     */
    private static void deleteAndVerify(File target) {
        deleteRecursive(target);
        if (target != null && target.exists()) {
            throw new IllegalStateException("WGT runtime path could not be removed: " + target);
        }
    }

    /**
     * Records the current WgtActivity.
     * A WeakReference avoids leaking the Activity if a stale reference remains.
     */
    public static void trackWgtActivity(Activity activity) {
        // Each call replaces the previous reference; passing null stops tracking.
        wgtActivityRef = new WeakReference<>(activity);
    }

    /** Releases executor and dialog resources during host destruction. */
    public void onHostDestroy() {
        // Cancel the blocking download task before shutting down and closing UniMP.
        Future<?> task = activeWgtTask;
        // Cancelling first interrupts a download blocked in I/O, so that the task's checks see the
        // interrupt.
        if (task != null) {
            task.cancel(true); // Interrupt the executor thread if it is blocked in I/O.
        }
        activeWgtTask = null;
        // The close is requested while destroyed is still false, so closing is set normally and
        // cleared later by onUniMPClosed().
        closeCurrent();         // Request close before returning to the host.
        destroyed = true;
        busy.set(false);
        opening.set(false);
        // Queued tasks that have not started, such as a pending clearCache(), are dropped and
        // their callbacks never run.
        executor.shutdownNow();
        if (activeManager == this) {
            activeManager = null;
        }
        // Dismissal is posted so it runs after any show or update already queued on the main
        // thread.
        mainHandler.post(() -> progressDialog.dismiss());
    }

    static String validate(WgtVersionInfo info) {
        // Returns a user-facing message for the first failed check, or null when the record can be
        // used.
        if (info == null) {
            return "小应用信息为空";
        }
        // Rejects an appId outside the appId pattern, so it stays one folder below the apps root,
        // and an empty version.
        if (!isValidAppId(info.appId()) || info.version().isEmpty()) {
            return "小应用地址无效";
        }
        if (!isValidDownloadUrl(info.url)) {
            return "小应用下载地址无效";
        }
        return null;
    }

    static boolean isValidDownloadUrl(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(value.trim());
            String scheme = uri.getScheme();
            boolean remote = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
            return remote && uri.getHost() != null && !uri.getHost().trim().isEmpty()
                    && uri.getUserInfo() == null;
        } catch (Exception exception) {
            return false;
        }
    }

    private void showProgress(String appName) {
        // An empty or null name falls back to a default title. This is called from a posted task,
        // and the show is posted once more, so it lands after any dismissal already queued.
        String title = appName == null || appName.isEmpty() ? "小应用" : appName;
        mainHandler.post(() -> {
            if (!destroyed) {
                progressDialog.show(title);
            }
        });
        updateProgress("即刻体验", 0);
    }

    private void updateProgress(String step, int percent) {
        // Every update checks destroyed on the main thread, so late progress from a cancelled
        // install never reaches a dismissed dialog.
        mainHandler.post(() -> {
            if (!destroyed) {
                progressDialog.update(step, percent);
            }
        });
    }

    private void dismissProgress() {
        // Posted, so that it runs after the show that showProgress() posts in its turn.
        mainHandler.post(progressDialog::dismiss);
    }

    private static OkHttpClient okHttpClient() {
        // The 5 s limit covers connecting, and the 30 s limit covers each read, not the whole
        // download, so a large package may take longer overall. Redirects are followed.
        return new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .build();
    }
}
