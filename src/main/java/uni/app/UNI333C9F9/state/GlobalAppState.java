/*
 * Keeps one process-wide object that forwards auth and user reads and writes to App.stateStore(),
 * saves the two tokens to SharedPreferences, and holds in-memory caches for home data, VIP tiers,
 * per-page coupon lists and seen coupon ids. Getters for user data return null while the store
 * snapshot is logged out, and the guarded setters drop their input then. init must run first: it
 * restores tokens, and until it sets appContext, persistTokens writes nothing. A store
 * subscription made in the constructor wipes the session caches whenever a logged-out state is
 * published.
 */
package uni.app.UNI333C9F9.state;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import uni.app.UNI333C9F9.App;
import uni.app.UNI333C9F9.appstate.AppState;
import uni.app.UNI333C9F9.model.HomeData;
import uni.app.UNI333C9F9.model.UserInfo;
import uni.app.UNI333C9F9.model.VipCoupon;
import uni.app.UNI333C9F9.model.VipStatus;
import uni.app.UNI333C9F9.model.VipTier;

/** 兼容旧调用，不再作为状态事实源。 */
public final class GlobalAppState {
    /**
     * Name of the preferences file; KEY_USER is only ever removed here, never written.
     */
    private static final String PREF_NAME = "mainapp_auth";
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_REFRESH_TOKEN = "refreshToken";
    private static final String KEY_USER = "user";

    private static final GlobalAppState INSTANCE = new GlobalAppState();

    /**
     * Set once by init and read without the lock in persistTokens, hence volatile.
     */
    private volatile static Context appContext;

    private GlobalAppState() {
        // 登出后清理上一会话的缓存。
        App.stateStore().subscribe(state -> {
            // Runs for each published state, so logging out by any path, not only clearUser,
            // empties these caches, including vipTiers.
            if (!state.isLoggedIn()) {
                clearLegacyUserCaches(false);
            }
        });
    }

    public static GlobalAppState get() {
        return INSTANCE;
    }

    /** 应用启动时调用，读取 SharedPreferences 中缓存的 token */
    public static void init(Context context) {
        if (context == null) throw new IllegalArgumentException("context is required");
        // Locks the same monitor as the synchronized instance methods; a second init call finds
        // appContext set and does nothing.
        synchronized (INSTANCE) {
            if (appContext == null) {
                // Prefers the application context, so the stored reference is not tied to a
                // shorter-lived component.
                appContext = context.getApplicationContext() != null
                        ? context.getApplicationContext()
                        : context;
                SharedPreferences sp = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                // Missing keys come back as empty strings, not null, before being pushed into the
                // store.
                String accessToken = sp.getString(KEY_ACCESS_TOKEN, "");
                String refreshToken = sp.getString(KEY_REFRESH_TOKEN, "");
                App.stateStore().update(s -> s.withTokens(accessToken, refreshToken));
                // 个人资料不能跨冷启动恢复。
                if (sp.contains(KEY_USER)) {
                    // Drops any saved profile so user data must be fetched again after a cold
                    // start; apply() writes in the background.
                    sp.edit().remove(KEY_USER).apply();
                }
            }
        }
    }

    // ---- Auth ----
    public synchronized String getAccessToken() { return App.stateStore().snapshot().accessToken(); }
    public synchronized String getRefreshToken() { return App.stateStore().snapshot().refreshToken(); }
    public synchronized boolean isLoggedIn() { return App.stateStore().snapshot().isLoggedIn(); }

    public synchronized void saveLoginResult(String accessToken, String refreshToken, JSONObject userJson) {
        UserInfo userInfo = userJson == null ? null : UserInfo.fromJson(userJson);
        // 此前未登录时清理旧缓存。
        boolean wasLoggedIn = App.stateStore().snapshot().isLoggedIn();
        // Only a transition from logged out clears the caches; a repeat login while already logged
        // in keeps them, and vipTiers survives in both cases.
        if (!wasLoggedIn) {
            clearLegacyUserCaches(true);
        }
        App.stateStore().update(s -> s.withAuth(accessToken, refreshToken, userInfo));
        // Saves the token values read back from the store after the update.
        persistTokens();
    }

    /** 只更新 token 并持久化。 */
    public synchronized void saveTokens(String accessToken, String refreshToken) {
        App.stateStore().update(s -> s.withTokens(accessToken, refreshToken));
        persistTokens();
    }

    /** 判断是否存在本地登录状态。 */
    static boolean hasLoginState(String accessToken, String refreshToken) {
        // Both tokens must be non-null and non-empty, e.g. ("a", "") gives false.
        return accessToken != null && !accessToken.isEmpty() &&
                refreshToken != null && !refreshToken.isEmpty();
    }

    // ---- Boot caches ----
    private HomeData home;
    private List<VipTier> vipTiers;
    /**
     * Keyed by a caller-chosen page key; a stored null value reads back the same as an absent key.
     */
    private final Map<String, List<VipCoupon>> couponsByPage = new HashMap<>();
    /**
     * Only set or reported while logged in; reset by clearLegacyUserCaches.
     */
    private boolean couponsPrefetched;
    /**
     * Becomes true on the first setStartup and is never reset here.
     */
    private boolean initialized;

    /** 可见业务快照；未登录时不暴露用户数据。 */
    public synchronized HomeData home() { return home; }
    public synchronized UserInfo user() {
        AppState state = App.stateStore().snapshot();
        // Hides any user still held by the store when the snapshot is logged out.
        return state.isLoggedIn() ? state.user() : null;
    }
    public synchronized VipStatus vip() {
        AppState state = App.stateStore().snapshot();
        return state.isLoggedIn() ? state.vipStatus() : null;
    }
    public synchronized boolean isInitialized() { return initialized; }

    public synchronized void setStartup(HomeData home, UserInfo user, VipStatus vip) {
        // Home data is stored even when logged out; only user and VIP status depend on login.
        this.home = home;
        App.stateStore().update(state -> state.isLoggedIn()
                ? state.withUser(user).withVipStatus(vip)
                : state);
        // Set even if the store update ignored user and vip.
        initialized = true;
    }

    public synchronized void setHome(HomeData home) {
        this.home = home;
    }

    public synchronized void setUser(UserInfo user) {
        App.stateStore().update(state -> state.isLoggedIn() ? state.withUser(user) : state);
    }

    public synchronized void setVip(VipStatus vip) {
        App.stateStore().update(state -> state.isLoggedIn() ? state.withVipStatus(vip) : state);
    }

    public synchronized void setVipTiers(List<VipTier> tiers) {
        if (!App.stateStore().snapshot().isLoggedIn()) return;
        // Copies the list so later changes by the caller do not reach the cache.
        vipTiers = tiers == null ? null : new ArrayList<>(tiers);
    }

    public synchronized List<VipTier> vipTiers() {
        // Hands out a copy, so callers cannot change the cached list.
        return App.stateStore().snapshot().isLoggedIn()
                ? (vipTiers != null ? new ArrayList<>(vipTiers) : null)
                : null;
    }

    public synchronized void setCoupons(String key, List<VipCoupon> list) {
        if (!App.stateStore().snapshot().isLoggedIn()) return;
        // Copies the list; a null list is stored as a null value under the key.
        couponsByPage.put(key, list == null ? null : new ArrayList<>(list));
    }

    public synchronized List<VipCoupon> coupons(String key) {
        if (!App.stateStore().snapshot().isLoggedIn()) return null;
        List<VipCoupon> list = couponsByPage.get(key);
        return list != null ? new ArrayList<>(list) : null;
    }

    public synchronized void markCouponsPrefetched() {
        // Ignored while logged out, so the flag cannot carry over from before a login.
        if (App.stateStore().snapshot().isLoggedIn()) couponsPrefetched = true;
    }

    public synchronized boolean isCouponsPrefetched() {
        return App.stateStore().snapshot().isLoggedIn() && couponsPrefetched;
    }

    /** 设置当前用户的优惠券；未登录时忽略。 */
    public synchronized void setUserCoupons(List<VipCoupon> list) {
        // The list is kept in the store, not in this object.
        App.stateStore().update(state -> state.isLoggedIn() ? state.withUserCoupons(list) : state);
    }

    public synchronized List<VipCoupon> userCoupons() {
        AppState state = App.stateStore().snapshot();
        // Returns null both when logged out and when coupons were never loaded; otherwise a fresh
        // copy.
        return state.isLoggedIn() && state.isUserCouponsLoaded()
                ? new ArrayList<>(state.userCoupons())
                : null;
    }

    public synchronized boolean isUserCouponsLoaded() {
        AppState state = App.stateStore().snapshot();
        return state.isLoggedIn() && state.isUserCouponsLoaded();
    }

    /** 已标记过的优惠券 id；清理会话缓存时一并清空。 */
    private final Set<Long> seenCouponIds = new HashSet<>();

    public synchronized void markCouponSeen(long id) {
        // Ignored while logged out; ids stay until the next cache clear.
        if (App.stateStore().snapshot().isLoggedIn()) seenCouponIds.add(id);
    }

    public synchronized boolean isCouponSeen(long id) {
        return App.stateStore().snapshot().isLoggedIn() && seenCouponIds.contains(id);
    }

    // ---- Clear ----
    public synchronized void clearUser() {
        // Clears the store first so persistTokens then writes whatever token values clearUserState
        // leaves.
        App.stateStore().update(AppState::clearUserState);
        persistTokens();
        // 清理上一会话的缓存。
        clearLegacyUserCaches(false);
    }

    /**
     * Called with the lock held from the constructor's subscription, saveLoginResult and
     * clearUser; keepVipTiers true leaves vipTiers in place.
     */
    private synchronized void clearLegacyUserCaches(boolean keepVipTiers) {
        if (!keepVipTiers) {
            vipTiers = null;
        }
        couponsByPage.clear();
        couponsPrefetched = false;
        seenCouponIds.clear();
    }

    private void persistTokens() {
        // Reads the volatile field once; before init it is null and nothing is saved.
        Context ctx = appContext;
        if (ctx == null) return;
        AppState state = App.stateStore().snapshot();
        // Both tokens are written in one editor and committed together by apply().
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_ACCESS_TOKEN, state.accessToken())
                .putString(KEY_REFRESH_TOKEN, state.refreshToken())
                .apply();
    }
}
