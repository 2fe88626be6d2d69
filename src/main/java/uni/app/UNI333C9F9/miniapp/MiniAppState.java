/*
 * Immutable snapshot of a mini app's lifecycle status with its app id and error text, built only
 * through one static factory per status.
 */
package uni.app.UNI333C9F9.miniapp;

/** Immutable lifecycle state displayed by loading and error surfaces. */
public final class MiniAppState {
    public enum Status { IDLE, CHECKING, DOWNLOADING, INSTALLING, RUNNING, FAILED }
    public final Status status;
    public final String appId;
    public final String error;

    private MiniAppState(Status status, String appId, String error) {
        this.status = status;
        // Null appId or error becomes an empty string, so readers need no null checks on either
        // field.
        this.appId = appId == null ? "" : appId;
        this.error = error == null ? "" : error;
    }

    public static MiniAppState idle() { return new MiniAppState(Status.IDLE, "", ""); }
    public static MiniAppState checking(String appId) { return new MiniAppState(Status.CHECKING, appId, ""); }
    public static MiniAppState downloading(String appId) { return new MiniAppState(Status.DOWNLOADING, appId, ""); }
    public static MiniAppState installing(String appId) { return new MiniAppState(Status.INSTALLING, appId, ""); }
    public static MiniAppState running(String appId) { return new MiniAppState(Status.RUNNING, appId, ""); }
    public static MiniAppState failed(String appId, String error) { return new MiniAppState(Status.FAILED, appId, error); }
}
