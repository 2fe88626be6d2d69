package uni.app.UNI333C9F9.manager;

/**
 * A mini-app package entry. appId and version come from its url, ".../<appId>/<version>.mini.enc"
 * (encrypted) or ".../<appId>/<version>.wgt" (plain).
 */
public class WgtVersionInfo {
    private static final String ENCRYPTED_SUFFIX = ".mini.enc";
    private static final String PLAIN_SUFFIX = ".wgt";

    public String url;
    public String name;
    public String defaultPage;
    public String sha256;
    public String signature;
    public long size;

    /** The folder before the package file, or "" when the url does not fit or has no folder. */
    public String appId() {
        String path = path();
        if (fileName(path).isEmpty()) return "";
        int end = path.lastIndexOf('/');
        // Without a second '/', start is -1. startsWith at a negative offset is false, so
        // "app/1.wgt" gives "app".
        int start = path.lastIndexOf('/', end - 1);
        // A segment right after "//" is the host, not a folder.
        return end > 0 && !path.startsWith("//", start - 1) ? path.substring(start + 1, end) : "";
    }

    /** The package file name without its suffix, or "" when the url does not fit. */
    public String version() {
        String file = fileName(path());
        // For example, "1.0.2.mini.enc" gives "1.0.2".
        if (file.endsWith(ENCRYPTED_SUFFIX)) return file.substring(0, file.length() - ENCRYPTED_SUFFIX.length());
        if (file.endsWith(PLAIN_SUFFIX)) return file.substring(0, file.length() - PLAIN_SUFFIX.length());
        return "";
    }

    public boolean isEncrypted() {
        // Tests only ".enc", so a url ending in "x.enc" counts as encrypted even though version()
        // is "" for it.
        return path().endsWith(".enc");
    }

    private String path() {
        if (url == null) return "";
        String path = url.trim();
        // Everything from the first '?' is dropped first, then everything from the first '#'.
        int cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('#');
        return cut >= 0 ? path.substring(0, cut) : path;
    }

    private static String fileName(String path) {
        // Only a last segment with one of the two suffixes counts as a file name.
        String file = path.substring(path.lastIndexOf('/') + 1);
        return file.endsWith(ENCRYPTED_SUFFIX) || file.endsWith(PLAIN_SUFFIX) ? file : "";
    }
}
