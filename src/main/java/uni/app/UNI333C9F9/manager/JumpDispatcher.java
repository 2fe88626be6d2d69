package uni.app.UNI333C9F9.manager;

import android.content.Context;
import android.content.Intent;

import uni.app.UNI333C9F9.GridCropActivity;
import uni.app.UNI333C9F9.LongImageActivity;
import uni.app.UNI333C9F9.MainActivity;
import uni.app.UNI333C9F9.MemberActivity;
import uni.app.UNI333C9F9.auth.PendingActionStore;
import uni.app.UNI333C9F9.state.GlobalAppState;
import uni.app.UNI333C9F9.ui.UiToast;
import uni.app.UNI333C9F9.ui.WebViewActivity;

/**
 * Dispatches jump routes to internal pages, web views and mini-apps.
 */
public class JumpDispatcher {
    public static boolean requiresMiniappLogin(String type, boolean loggedIn) {
        return "miniapp".equals(type) && !loggedIn;
    }

    public static boolean requiresMemberLogin(String route, boolean loggedIn) {
        return isStandaloneMemberRoute(route) && !loggedIn;
    }

    public interface RouteActions {
        void openInternal(String route);
        void openWeb(String url);
        void openMiniapp(String url, String defaultPage);
    }

    public interface LoginStart {
        void start();
    }

    /**
     * Returns false only for an unknown or null type, which the caller turns into a toast.
     * Known types return true even when login starts instead of opening.
     */
    public static boolean dispatchRoute(
            String type, String url, String defaultPage, String title, boolean loggedIn,
            RouteActions actions, Runnable savePendingMiniappAction, LoginStart startLogin) {
        if ("internal".equals(type)) {
            // An empty route (no usable url and no matching title) still reaches openInternal and
            // becomes a tab selection.
            String route = routeForInternal(url, title);
            // Only the "member" route needs login here; without startLogin the jump is dropped
            // silently.
            if (requiresMemberLogin(route, loggedIn)) {
                if (startLogin != null) {
                    startLogin.start();
                }
                return true;
            }
            actions.openInternal(route);
            return true;
        } else if ("web".equals(type)) {
            actions.openWeb(url);
            return true;
        } else if ("miniapp".equals(type)) {
            // Inside this branch this reduces to !loggedIn.
            if (requiresMiniappLogin(type, loggedIn)) {
                // The pending action is saved before login starts, so it already exists when the
                // login flow runs.
                if (savePendingMiniappAction != null) {
                    savePendingMiniappAction.run();
                }
                if (startLogin != null) {
                    startLogin.start();
                }
                return true;
            }
            actions.openMiniapp(url, defaultPage);
            return true;
        }
        return false;
    }

    /**
     * @param ctx 用于打开 WebView / 原生页面
     * @param tabs 供 selectTabByMarker 使用
     * @param miniappOpener 唤起 uni 小程序
     */
    public static void dispatch(Context ctx, MainActivity tabs, MiniappOpen miniappOpener,
                                String type, String url, String defaultPage) {
        // Without store, startLogin or title, gated routes open nothing and start no login, and
        // internal routes rely on url alone.
        dispatch(ctx, tabs, miniappOpener, type, url, defaultPage, null, null, null);
    }

    static String routeForInternal(String route, String title) {
        // The literal string "null" counts as empty, as do null and "".
        if (route != null && !route.isEmpty() && !"null".equals(route)) {
            return route;
        }
        String routeByTitle = toolRouteByName(title);
        return routeByTitle == null ? "" : routeByTitle;
    }

    static String toolRouteByName(String title) {
        if (title == null) return null;
        // Checked in order, so a title with both kinds of keyword maps to grid-crop.
        if (title.contains("九宫格") || title.contains("切图")) return "grid-crop";
        if (title.contains("长图")) return "long-image";
        return null;
    }

    public interface MiniappOpen {
        void open(String url, String defaultPage);
    }

    /**
     * 完整重载：含登录拦截所需参数（store + startLogin + title）。
     * For internal routes title 仅用于 url 为空时的工具名兜底。
     */
    public static void dispatch(Context ctx, MainActivity tabs, MiniappOpen miniappOpener,
                                String type, String url, String defaultPage,
                                PendingActionStore store, LoginStart startLogin, String title) {
        // sha256 and signature default to "" and are used only in a saved pending mini-app action.
        dispatch(ctx, tabs, miniappOpener, type, url, defaultPage, store, startLogin, title, "", "");
    }

    public static void dispatch(Context ctx, MainActivity tabs, MiniappOpen miniappOpener,
                                String type, String url, String defaultPage,
                                PendingActionStore store, LoginStart startLogin,
                                String title, String sha256, String signature) {
        // Login state is read once per dispatch from GlobalAppState.
        if (!dispatchRoute(type, url, defaultPage, title, GlobalAppState.get().isLoggedIn(),
                new RouteActions() {
                    @Override
                    public void openInternal(String route) {
                        if (isStandaloneMemberRoute(route)) {
                            ctx.startActivity(new Intent(ctx, MemberActivity.class));
                        } else if ("grid-crop".equals(route)) {
                            ctx.startActivity(new Intent(ctx, GridCropActivity.class));
                        } else if ("long-image".equals(route)) {
                            ctx.startActivity(new Intent(ctx, LongImageActivity.class));
                        } else {
                            // Any other route, including "", goes to the tab selector as a public
                            // marker.
                            selectTabByMarker(tabs, route);
                        }
                    }

                    @Override
                    public void openWeb(String url) {
                        openWebView(ctx, url);
                    }

                    @Override
                    public void openMiniapp(String url, String defaultPage) {
                        if (miniappOpener != null) {
                            miniappOpener.open(url, defaultPage);
                        }
                    }
                },
                store == null ? null : () -> store.saveMiniappAction(url, defaultPage, title, sha256, signature),
                startLogin)) {
            UiToast.show(ctx, "功能未配置");
        }
    }

    /** The member centre has a dedicated activity, not an inner tab. */
    public static boolean isStandaloneMemberRoute(String route) {
        return "member".equals(route);
    }

    /** Jump to an inner-tab module by its public marker. */
    private static void selectTabByMarker(MainActivity tabs, String marker) {
        if (tabs == null) return;
        tabs.selectTabByMarker(marker);
    }

    private static void openWebView(Context ctx, String url) {
        // A null or empty URL shows a toast instead of opening a page.
        if (url != null && !url.isEmpty()) {
            Intent intent = new Intent(ctx, WebViewActivity.class);
            intent.putExtra("url", url);
            ctx.startActivity(intent);
        } else {
            UiToast.show(ctx, "地址未配置");
        }
    }
}
