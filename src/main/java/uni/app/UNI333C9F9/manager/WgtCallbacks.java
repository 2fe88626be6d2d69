/*
 * Reports progress as a stage and percent, then a final success flag and message.
 */
package uni.app.UNI333C9F9.manager;

public interface WgtCallbacks {
    interface ProgressCallback {
        void onProgress(String stage, int percent);
        void onComplete(boolean success, String message);
    }
}
