// Stand-in for the DCloud uniMP runtime: its own screen for a running mini-app. It shows the
// configured splash view, then the package's pages (www/<page>.html) as frames over the launch
// tab bar, and tells WgtTabBarFramePatch when a page shows or goes, as the runtime's patched page
// stack does. navigateTo and navigateBack stand in for the mini-app's script.
package io.dcloud.feature.unimp;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import io.dcloud.common.adapter.ui.AdaFrameItem;
import io.dcloud.common.adapter.util.ViewOptions;
import io.dcloud.common.core.ui.TabBarWebview;
import io.dcloud.common.core.ui.TabBarWebviewMgr;
import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.Interface.IUniMPSplashView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import uni.app.UNI333C9F9.WgtTabBarFramePatch;

public class DCUniMPActivity extends Activity {
    public static final String EXTRA_APP_ID = "appid";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_SPLASH = "splash";

    private static WeakReference<DCUniMPActivity> shown = new WeakReference<>(null);

    private final List<AdaFrameItem> frames = new ArrayList<>();
    private String appId;
    private File www;
    private FrameLayout pages;
    private TabBarWebview tabBar;

    /** The live screen of appId, or null. */
    public static DCUniMPActivity shown(String appId) {
        DCUniMPActivity activity = shown.get();
        return activity != null && !activity.isFinishing() && activity.appId.equals(appId) ? activity : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appId = getIntent().getStringExtra(EXTRA_APP_ID);
        shown = new WeakReference<>(this);
        DCUniMPSDK sdk = DCUniMPSDK.getInstance();
        www = sdk.wwwDir(appId);
        JSONObject manifest = sdk.readManifest(appId);
        JSONObject tabBarConfig = manifest.optJSONObject("tabBar");
        tabBar = new TabBarWebview(this, tabBarConfig == null ? null : tabBarConfig.optJSONArray("list"), this::switchTab);
        TabBarWebviewMgr.getInstance().setLaunchTabBar(tabBar);

        pages = new FrameLayout(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(pages, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        column.addView(tabBar);
        FrameLayout content = new FrameLayout(this);
        content.addView(column);
        View splash = splashView();
        if (splash != null) {
            content.addView(splash);
        }
        setContentView(content);

        String path = getIntent().getStringExtra(EXTRA_PATH);
        String entry = path != null ? path : manifest.optString("launch_path").replaceFirst("\\.html$", "");
        // Runs once the window is attached, so the first page counts as shown.
        content.post(() -> {
            content.removeView(splash);
            navigateTo(entry);
        });
    }

    /** Shows page (a path with an optional query) as a new frame on top. */
    public void navigateTo(String page) {
        int query = page.indexOf('?');
        String path = query >= 0 ? page.substring(0, query) : page;
        WebView view = new WebView(this);
        view.loadUrl(Uri.fromFile(new File(www, path + ".html")) + (query >= 0 ? page.substring(query) : ""));
        ViewOptions options = new ViewOptions();
        try {
            options.mUniPageUrl = new JSONObject().put("path", path);
        } catch (Exception ignored) {
        }
        AdaFrameItem frame = new AdaFrameItem(view, options);
        frames.add(frame);
        pages.addView(view);
        WgtTabBarFramePatch.onVisible(frame, true);
    }

    /** Closes the top page, or the mini-app on its last page. */
    public void navigateBack() {
        if (frames.size() <= 1) {
            finish();
            return;
        }
        closeFrame(frames.get(frames.size() - 1));
    }

    /** The path of the top page, or null before the first page shows. */
    public String currentPage() {
        return frames.isEmpty() ? null : frames.get(frames.size() - 1).obtainFrameOptions().mUniPageUrl.optString("path");
    }

    private void switchTab(String path) {
        while (!frames.isEmpty()) {
            closeFrame(frames.get(frames.size() - 1));
        }
        navigateTo(path);
    }

    private void closeFrame(AdaFrameItem frame) {
        frames.remove(frame);
        pages.removeView(frame.obtainMainView());
        WgtTabBarFramePatch.onGone(frame);
    }

    private View splashView() {
        String name = getIntent().getStringExtra(EXTRA_SPLASH);
        if (name == null) {
            return null;
        }
        try {
            return ((IUniMPSplashView) Class.forName(name).getDeclaredConstructor().newInstance())
                    .getSplashView(this, appId);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("DCUniMPActivity", "splash view failed: " + name, e);
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    public void finish() {
        super.finish();
        DCUniMPSDK.getInstance().onScreenClosed(appId);
    }

    @Override
    protected void onDestroy() {
        while (!frames.isEmpty()) {
            closeFrame(frames.get(frames.size() - 1));
        }
        if (TabBarWebviewMgr.getInstance().getLaunchTabBar() == tabBar) {
            TabBarWebviewMgr.getInstance().setLaunchTabBar(null);
        }
        super.onDestroy();
    }
}
