// Stand-in for the DCloud uniMP runtime: holds the tab bar of the running mini-app's screen.
package io.dcloud.common.core.ui;

public final class TabBarWebviewMgr {
    private static final TabBarWebviewMgr INSTANCE = new TabBarWebviewMgr();
    private volatile TabBarWebview launchTabBar;

    private TabBarWebviewMgr() {
    }

    public static TabBarWebviewMgr getInstance() {
        return INSTANCE;
    }

    /** The tab bar of the shown mini-app, or null when none is shown. */
    public TabBarWebview getLaunchTabBar() {
        return launchTabBar;
    }

    public void setLaunchTabBar(TabBarWebview tabBar) {
        launchTabBar = tabBar;
    }
}
