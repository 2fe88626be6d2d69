package uni.app.UNI333C9F9.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Streams a Wgt package into place: download, decrypt when encrypted, unzip into a temporary
 * folder beside the app root, then move it into {@code <wgtAppRoot>/www}. Nothing is written to
 * www until the whole package has been unpacked.
 */
public class WgtStreamInstaller {
    /** Temporary folders start with '.', which no appId may, so they never pass for an app. */
    private static final String TEMP_PREFIX = ".installing-";
    private static final String STEP_DOWNLOAD = "正在下载";
    private static final String STEP_INSTALL = "正在安装";

    private final OkHttpClient client;

    public WgtStreamInstaller(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Progress follows the downloaded bytes against size, or the response length when size is
     * not positive. Throws on any failure; the temporary folder is removed either way.
     */
    public void install(String url, long size, String appId, File wgtAppRoot, File runtimeAppRoot,
                        boolean preserveData, boolean encrypted,
                        WgtCallbacks.ProgressCallback callback) throws Exception {
        // The temporary folder shares wgtAppRoot's parent, so the final renameTo stays within one
        // folder tree. Leftovers from an earlier attempt are removed first.
        File temp = new File(wgtAppRoot.getParentFile(), TEMP_PREFIX + appId);
        deleteRecursive(temp);
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("下载失败 HTTP " + response.code());
            }
            // contentLength() is -1 when the server gives no length. total is then not positive,
            // and the download percent stays 0.
            long total = size > 0 ? size : body.contentLength();
            // Progress wraps the raw body, so it counts downloaded bytes, even when decryption is
            // layered on top.
            InputStream in = new ProgressInputStream(body.byteStream(), total, callback);
            if (encrypted) {
                in = WgtCrypto.openDecryptedStream(in, WgtCrypto.password(), null);
            }
            // Closing the outermost stream closes every stream beneath it.
            try (InputStream source = in) {
                unzip(source, temp);
            }
            // 100 is reported only after the whole package has been unpacked.
            report(callback, STEP_INSTALL, 100);
            File www = new File(wgtAppRoot, "www");
            // The old www is removed first, as renameTo needs the target to be absent.
            deleteRecursive(www);
            if ((!wgtAppRoot.isDirectory() && !wgtAppRoot.mkdirs()) || !temp.renameTo(www)) {
                throw new IOException("安装失败: " + www);
            }
            // Runtime data is wiped only when preserveData is false, and only after the new www is
            // in place.
            if (!preserveData) {
                deleteRecursive(runtimeAppRoot);
            }
            callback.onComplete(true, null);
        } catch (Exception e) {
            // The callback hears of the failure before the exception is rethrown to the caller.
            callback.onComplete(false, e.getMessage());
            throw e;
        } finally {
            // After a successful rename the temporary folder no longer exists, so this deletes
            // nothing.
            deleteRecursive(temp);
        }
    }

    /** Removes the temporary folders an interrupted install left in appsDir. */
    public static void cleanupTemporaryFiles(File appsDir) {
        // listFiles() gives null when appsDir is missing or not a folder.
        File[] children = appsDir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(TEMP_PREFIX)) {
                deleteRecursive(child);
            }
        }
    }

    private static void unzip(InputStream in, File dir) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        byte[] buffer = new byte[64 * 1024];
        // An entry must land inside the folder; a name with ".." segments is refused.
        String root = dir.getCanonicalPath() + File.separator;
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            File target = new File(dir, entry.getName());
            if (!target.getCanonicalPath().startsWith(root)) {
                throw new IOException("安装包路径无效: " + entry.getName());
            }
            if (entry.isDirectory()) {
                target.mkdirs();
                continue;
            }
            // Parent folders are made here for files whose folder entries are not listed or come
            // later.
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                // read() returns -1 at the end of each entry.
                for (int read; (read = zip.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }

    /**
     * listFiles() is null for plain files and for paths that do not exist. A failed delete is
     * ignored.
     */
    private static void deleteRecursive(File target) {
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        target.delete();
    }

    private static void report(WgtCallbacks.ProgressCallback callback, String step, int percent) {
        callback.onProgress(step, percent);
    }

    /** Reports the download percent each time it changes. */
    private static final class ProgressInputStream extends FilterInputStream {
        private final long total;
        private final WgtCallbacks.ProgressCallback callback;
        private long done;
        private int lastPercent = -1;

        ProgressInputStream(InputStream in, long total, WgtCallbacks.ProgressCallback callback) {
            super(in);
            this.total = total;
            this.callback = callback;
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            // A single-byte read counts 1; end of stream counts 0.
            count(value < 0 ? 0 : 1);
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            count(Math.max(read, 0));
            return read;
        }

        private void count(int bytes) {
            done += bytes;
            // For example, 30,000 of 120,000 bytes gives 25. Reporting only on a change keeps the
            // calls to at most 101 while total is known.
            int percent = total > 0 ? (int) Math.min(100L, done * 100L / total) : 0;
            if (percent != lastPercent) {
                lastPercent = percent;
                report(callback, STEP_DOWNLOAD, percent);
            }
        }
    }
}
