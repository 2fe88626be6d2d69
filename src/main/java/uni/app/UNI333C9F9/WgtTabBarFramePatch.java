/*
 * Shows or hides the launch TabBar to match the page on top of a list of frames reported as
 * visible. onVisible and onGone add or remove frames in that list, and each event, including
 * onViewStack, re-runs syncTop. syncTop takes the newest frame that is still attached and has a
 * page path, then toggles the TabBar depending on whether that path is a tab page. The list is
 * guarded by its own monitor, while the TabBar is called outside the lock. Runtime failures during
 * a sync are logged and skipped.
 */
package uni.app.UNI333C9F9;

import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.adapter.ui.AdaFrameItem;
import io.dcloud.common.adapter.util.ViewOptions;
import io.dcloud.common.core.ui.TabBarWebview;
import io.dcloud.common.core.ui.TabBarWebviewMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * 按页面栈顶的真实页面路径同步启动 TabBar 的显示与隐藏。
 */
public final class WgtTabBarFramePatch {
    private static final String TAG = "WgtTabBarFramePatch";

    /** 页面栈最多保留的帧数，超出时丢弃最早的帧 */
    private static final int MAX_STACK = 32;

    /** 当前可见页面栈：onVisible 可见时入栈，不可见或 onGone 时出栈 */
    private static final List<IFrameView> FRAME_STACK = new ArrayList<>();

    private WgtTabBarFramePatch() {}

    /**
     * A frame that is already listed is not added again, so showing it again keeps its earlier
     * position; a frame reported hidden is removed.
     */
    public static void onVisible(IFrameView frameView, boolean isVisible) {
        if (frameView == null) return;
        synchronized (FRAME_STACK) {
            if (isVisible) {
                if (!FRAME_STACK.contains(frameView)) {
                    FRAME_STACK.add(frameView);
                    trimStack();
                }
            } else {
                FRAME_STACK.remove(frameView);
            }
        }
        // The sync runs after the lock is released, and syncTop takes the lock again only to read
        // the list.
        syncTop();
    }

    /**
     * Both arguments are ignored; the event only triggers a fresh sync.
     */
    public static void onViewStack(IFrameView frameView, String backRoute) {
        syncTop();
    }

    public static void onGone(IFrameView frameView) {
        if (frameView == null) return;
        synchronized (FRAME_STACK) {
            FRAME_STACK.remove(frameView);
        }
        syncTop();
    }

    /**
     * Called while the lock is held; with 34 entries, subList(0, 2) is cleared, dropping the two
     * oldest and leaving 32.
     */
    private static void trimStack() {
        if (FRAME_STACK.size() > MAX_STACK) {
            FRAME_STACK.subList(0, FRAME_STACK.size() - MAX_STACK).clear();
        }
    }

    private static void syncTop() {
        try {
            TabBarWebview tabBar = TabBarWebviewMgr.getInstance().getLaunchTabBar();
            if (tabBar == null) return;

            String activePath = null;
            synchronized (FRAME_STACK) {
                // Frames are walked from newest to oldest, skipping detached frames and frames
                // without a path; the first match wins.
                for (int i = FRAME_STACK.size() - 1; i >= 0; i--) {
                    IFrameView candidate = FRAME_STACK.get(i);
                    if (!isAttached(candidate)) continue;
                    String path = realPagePath(candidate);
                    if (path != null) { activePath = path; break; }
                }
            }
            // When no page can be resolved, the TabBar keeps its current state.
            if (activePath == null) return;
            boolean shouldShow = isTabPath(tabBar, activePath);
            if (shouldShow) {
                // The TabBar is toggled only when its visibility differs from the wanted one, so
                // repeated syncs make no extra calls.
                if (!tabBar.isVisible()) {
                    tabBar.showTabBar(new JSONObject());
                    Log.d(TAG, "show TabBar page=" + activePath);
                }
            } else if (tabBar.isVisible()) {
                tabBar.hideTabBar(new JSONObject());
                Log.d(TAG, "hide TabBar page=" + activePath);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "TabBar sync skipped", e);
        }
    }

    private static boolean isAttached(IFrameView frameView) {
        // Frames that are not AdaFrameItem count as detached and are never chosen.
        if (!(frameView instanceof AdaFrameItem)) return false;
        AdaFrameItem item = (AdaFrameItem) frameView;
        View root = item.obtainMainView();
        return root != null && root.isAttachedToWindow();
    }

    /** 从 AdaFrameItem 取真实页面路径，null 表示无法解析 */
    static String realPagePath(IFrameView frameView) {
        if (!(frameView instanceof AdaFrameItem)) return null;
        AdaFrameItem item = (AdaFrameItem) frameView;
        ViewOptions options = item.obtainFrameOptions();
        if (options == null || options.mUniPageUrl == null) return null;
        String path = options.mUniPageUrl.optString("path");
        // An empty path is treated the same as a missing one.
        return path == null || path.isEmpty() ? null : path;
    }

    static boolean isTabPath(TabBarWebview tabBar, String path) {
        if (tabBar == null || path == null) return false;
        if (tabBar.checkPagePathIsTab(path)) return true;
        String normalized = normalizePagePath(path);
        // The normalized form is checked only when it differs from the raw path, for example
        // "/pages/a/b.html?x=1" is checked again as "pages/a/b".
        return !normalized.equals(path) && tabBar.checkPagePathIsTab(normalized);
    }

    /**
     * Comparison ignores case and accepts either the raw or the normalized path; null tab entries
     * are skipped.
     */
    static boolean matchesTabPaths(String activePath, String... tabPaths) {
        if (activePath == null) return false;
        String normalized = normalizePagePath(activePath);
        for (String tabPath : tabPaths) {
            if (tabPath == null) continue;
            if (tabPath.equalsIgnoreCase(activePath) || tabPath.equalsIgnoreCase(normalized)) return true;
        }
        return false;
    }

    /**
     * Null gives an empty string. " //pages/a/b.html?x=1#top" is trimmed, loses "?x=1#top", loses
     * both leading slashes and then ".html", giving "pages/a/b".
     */
    static String normalizePagePath(String path) {
        if (path == null) return "";
        String normalized = path.trim();
        int query = normalized.indexOf('?');
        if (query >= 0) normalized = normalized.substring(0, query);
        int hash = normalized.indexOf('#');
        if (hash >= 0) normalized = normalized.substring(0, hash);
        while (normalized.startsWith("/")) normalized = normalized.substring(1);
        return normalized.endsWith(".html") ? normalized.substring(0, normalized.length() - 5) : normalized;
    }
}
