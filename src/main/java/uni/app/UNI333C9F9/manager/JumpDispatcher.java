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
    public static boolean requiresMiniappLogin(String econtentType, boolean loggedIn) {
        return "miniapp".equals(econtentType) && !loggedIn;
    }

    public static boolean requiresMemberLogin(String econtentVal, boolean loggedIn) {
        return isStandaloneMemberRoute(econtentVal) && !loggedIn;
    }

    public interface RouteActions {
        void openInternal(String econtentVal);
        void openWeb(String eUrl);
        void openMiniapp(String appid, String path);
    }

    public interface LoginStart {
        void start();
    }

    /**
     * Returns false only for an unknown or null econtentType, which the caller turns into a toast.
     * Known types return true even when login starts instead of opening.
     */
    public static boolean dispatchRoute(
            String econtentType, String eUrl, String appids, String atitle, boolean loggedIn,
            RouteActions actions, Runnable savePendingMiniappAction, LoginStart startLogin) {
        if ("internal".equals(econtentType)) {
            // An empty route (no usable eUrl and no matching title) still reaches openInternal and
            // becomes a tab selection.
            String route = routeForInternal(eUrl, atitle);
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
        } else if ("web".equals(econtentType)) {
            actions.openWeb(eUrl);
            return true;
        } else if ("miniapp".equals(econtentType)) {
            // Inside this branch this reduces to !loggedIn.
            if (requiresMiniappLogin(econtentType, loggedIn)) {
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
            actions.openMiniapp(eUrl, appids);
            return true;
        }
        return false;
    }

    /**
     * @param ctx 用于打开 WebView / 原生页面
     * @param tabs 供 selectTabByPublic 使用
     * @param miniappOpener 唤起 uni 小程序
     */
    public static void dispatch(Context ctx, MainActivity tabs, MiniappOpen miniappOpener,
                                String econtentType, String eUrl, String appids) {
        // Without store, startLogin or atitle, gated routes open nothing and start no login, and
        // internal routes rely on eUrl alone.
        dispatch(ctx, tabs, miniappOpener, econtentType, eUrl, appids, null, null, null);
    }

    static String routeForInternal(String econtentVal, String atitle) {
        // The literal string "null" counts as empty, as do null and "".
        if (econtentVal != null && !econtentVal.isEmpty() && !"null".equals(econtentVal)) {
            return econtentVal;
        }
        String routeByTitle = toolRouteByName(atitle);
        return routeByTitle == null ? "" : routeByTitle;
    }

    static String toolRouteByName(String atitle) {
        if (atitle == null) return null;
        // Checked in order, so a title with both kinds of keyword maps to grid-crop.
        if (atitle.contains("九宫格") || atitle.contains("切图")) return "grid-crop";
        if (atitle.contains("长图")) return "long-image";
        return null;
    }

    public interface MiniappOpen {
        void open(String appid, String path);
    }

    /**
     * 完整重载：含登录拦截所需参数（store + startLogin + atitle）。
     * For internal routes atitle 仅用于 eUrl 为空时的工具名兜底。
     */
    public static void dispatch(Context ctx, MainActivity tabs, MiniappOpen miniappOpener,
                                String econtentType, String eUrl, String appids,
                                PendingActionStore store, LoginStart startLogin, String atitle) {
        // idx and pershow default to "" and are used only in a saved pending mini-app action.
        dispatch(ctx, tabs, miniappOpener, econtentType, eUrl, appids, store, startLogin, atitle, "", "");
    }

    public static void dispatch(Context ctx, MainActivity tabs, MiniappOpen miniappOpener,
                                String econtentType, String eUrl, String appids,
                                PendingActionStore store, LoginStart startLogin,
                                String atitle, String idx, String pershow) {
        // Login state is read once per dispatch from GlobalAppState.
        if (!dispatchRoute(econtentType, eUrl, appids, atitle, GlobalAppState.get().isLoggedIn(),
                new RouteActions() {
                    @Override
                    public void openInternal(String econtentVal) {
                        String route = econtentVal;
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
                    public void openWeb(String eUrl) {
                        openWebView(ctx, eUrl);
                    }

                    @Override
                    public void openMiniapp(String appid, String path) {
                        if (miniappOpener != null) {
                            miniappOpener.open(appid, path);
                        }
                    }
                },
                store == null ? null : () -> store.saveMiniappAction(eUrl, appids, atitle, idx, pershow),
                startLogin != null ? startLogin : null)) {
            UiToast.show(ctx, "功能未配置");
        }
    }

    /** The member centre has a dedicated activity, not an inner tab. */
    public static boolean isStandaloneMemberRoute(String route) {
        return "member".equals(route);
    }

    /** Jump to an inner-tab module by its public marker. */
    private static void selectTabByMarker(MainActivity tabs, String eUrl) {
        if (tabs == null) return;
        tabs.selectTabByPublic(eUrl);
    }

    private static void openWebView(Context ctx, String eUrl) {
        // A null or empty URL shows a toast instead of opening a page.
        if (eUrl != null && !eUrl.isEmpty()) {
            Intent i = new Intent(ctx, WebViewActivity.class);
            i.putExtra("url", eUrl);
            ctx.startActivity(i);
        } else {
            UiToast.show(ctx, "地址未配置");
        }
    }
}
