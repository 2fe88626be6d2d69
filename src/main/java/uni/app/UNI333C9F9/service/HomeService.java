/*
 * Loads home-page content from the CMS endpoint with the URL-encoded app version name as a query
 * parameter, and stores the raw JSON response in a private SharedPreferences file. Callers pick a
 * source: getHome hits the network and refreshes the cache, getHomeFromCache parses the stored
 * copy or returns null, and getFallbackHome returns built-in content from HomeFallbackData.
 */
package uni.app.UNI333C9F9.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

import uni.app.UNI333C9F9.BuildConfig;
import uni.app.UNI333C9F9.api.ApiClient;
import uni.app.UNI333C9F9.model.HomeData;
import uni.app.UNI333C9F9.model.HomeFallbackData;

public class HomeService {

    private static final String TAG = "HomeService";
    private static final String CACHE_PREF_NAME = "mainapp_home";
    private static final String CACHE_KEY = "home_data_cache";

    private final ApiClient api;
    private final SharedPreferences cachePrefs;

    public HomeService(ApiClient api, Context context) {
        this(api, context.getApplicationContext()
                .getSharedPreferences(CACHE_PREF_NAME, Context.MODE_PRIVATE));
    }

    /**
     * Takes the preferences directly, so no Context is needed to build the service.
     */
    HomeService(ApiClient api, SharedPreferences cachePrefs) {
        this.api = api;
        this.cachePrefs = cachePrefs;
    }

    public String getHomeCached() {
        return cachePrefs.getString(CACHE_KEY, null);
    }

    public HomeData getHome() {
        String url = "/api/app/cms/home"
                + "?clientVersion=" + encodeClientVersion(BuildConfig.VERSION_NAME);
        JSONObject response = api.getJsonSync(url);
        // The cache is written before parsing, so a response that HomeData.fromJson rejects is
        // still stored. Later cache reads of it then return null. apply() writes to disk
        // asynchronously.
        saveToCache(response);
        return HomeData.fromJson(response);
    }

    void saveToCache(JSONObject homeJson) {
        cachePrefs.edit().putString(CACHE_KEY, homeJson.toString()).apply();
    }

    public HomeData getHomeFromCache() {
        String cached = getHomeCached();
        // An empty string is treated like a missing cache entry.
        if (cached == null || cached.isEmpty()) {
            return null;
        }
        try {
            return HomeData.fromJson(new JSONObject(cached));
        } catch (Exception e) {
            Log.e(TAG, "parse cached home error", e);
            return null;
        }
    }

    public HomeData getFallbackHome() {
        return HomeFallbackData.create();
    }

    public void clearCache() {
        cachePrefs.edit().remove(CACHE_KEY).apply();
    }

    /**
     * Encodes as a form value, so a version such as "1.2.0 beta" becomes "1.2.0+beta". If UTF-8 is
     * unsupported, the raw value is used.
     */
    private static String encodeClientVersion(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            return value;
        }
    }
}
