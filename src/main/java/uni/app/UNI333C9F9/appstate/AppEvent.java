/*
 * Carries one auth change: an id plus the access token, refresh token and user to install. reduce
 * applies it by returning state.withAuth with those three values as given.
 */
package uni.app.UNI333C9F9.appstate;

import uni.app.UNI333C9F9.model.UserInfo;

/** A named change of AppState; AppStateStore ignores a repeated id. */
public final class AppEvent {
    private final String id;
    private final String accessToken;
    private final String refreshToken;
    private final UserInfo user;

    private AppEvent(String id, String accessToken, String refreshToken, UserInfo user) {
        this.id = id;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.user = user;
    }

    public static AppEvent authStateChanged(String id, String accessToken, String refreshToken, UserInfo user) {
        return new AppEvent(id, accessToken, refreshToken, user);
    }

    public String id() {
        return id;
    }

    /**
     * The id plays no part here; the event's values replace the auth fields whatever the state
     * held before.
     */
    public AppState reduce(AppState state) {
        return state.withAuth(accessToken, refreshToken, user);
    }
}
