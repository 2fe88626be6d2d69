/*
 * Builds a fixed home screen in code: one banner, a category of sixteen mini app cards and a
 * category of two internal tools. It writes them as JSON under the keys HomeData.fromJson reads
 * and then runs that parser, so the fallback takes the same parsing path as any other JSON. Every
 * mini app card shares one package address, hash and signature. The cards differ only in id, name,
 * icon, sort, default page and whether the description is empty or null.
 */
package uni.app.UNI333C9F9.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built-in static home entries, parsed into a {@link HomeData}.
 */
public final class HomeFallbackData {
    /**
     * These three values are copied together into every mini app card, so changing the package
     * means changing all three at once.
     */
    private static final String WECHAT_MINI_URL =
            "https://cdn.example/miniapp/__UNI__0000000/1.0.70.mini.enc";
    private static final String WECHAT_MINI_SHA256 =
            "ee95f2559f08bc237dabc8b5fa836235d2fcad2e95b96bc2163c73c314326a0f";
    private static final String WECHAT_MINI_SIGNATURE =
            "mFSuRvmh4QHfkJu2hWjkD5imuihQETI21iIIZZZreFzDGfpfMkYy9qLEKgTqG8vuBrjWie1fPBsjplw5NhYXCvq3OLUgP3KL6ND994h/VJ9DU3SKdmyWFU5VBBWRaYPj4s68P4hZ2Ng2vQGHhdS7pXHkTjmPRhwJsbeLgY2Gw0smFUZzZWSL7H9KjfE3Ul+TlXHZDhiyY8hgDskElhQh0e/tA8C6OiwSyZOY4VGUTUf4FW5jxQ+VK3jRoI0+azGHyiXWze4+YTVlw6bOqHRRqXq5Xdh2uJ53blUQ6iZwWTSoDZYkRbaclQOfbHuOwdsFWVhELbHkivr7ihSYQjfJ0g==";

    private HomeFallbackData() {}

    public static HomeData create() {
        try {
            // The banner is type internal with url member. Its hash and signature are explicit
            // JSON nulls, not absent keys.
            JSONArray banners = new JSONArray()
                    .put(new JSONObject().put("id", 80992547012677L)
                            .put("title", "微圈快截图上线了！")
                            .put("imageUrl", "https://cdn.example/home-entry/lanhu_home_banner.png")
                            .put("type", "internal").put("url", "member").put("sort", 1)
                            .put("sha256", JSONObject.NULL).put("signature", JSONObject.NULL));
            JSONArray miniapps = new JSONArray();
            // Sort values run 1 to 16 in insertion order. The last argument becomes defaultPage,
            // the page path, some with query parameters, that the shared package opens for that
            // card.
            addMini(miniapps, 80992546873413L, "微主页", "lanhu_home_mini_home.png", 1, "/pages/index/index");
            addMini(miniapps, 80992546889797L, "单聊", "lanhu_home_mini_single_chat.png", 2, "/pages/index/chat/chat?userId=2");
            addMini(miniapps, 80992546897989L, "群聊", "lanhu_home_mini_group_chat.png", 3, "/pages/index/groupChat/groupChat?type=group&id=20");
            addMini(miniapps, 80992546906181L, "转账", "lanhu_home_mini_transfer.png", 4, "/pages/index/chat/awardTransfer/awardTransfer?id=1&defaultUser=2");
            addMini(miniapps, 80992546910277L, "红包", "lanhu_home_mini_red_packet.png", 5, "/pages/index/chat/awardABonus/awardABonus?id=1");
            addMini(miniapps, 80992546922565L, "聊天背景", "lanhu_home_mini_chat_bg.png", 6, "/pages/index/chatBGIMG/chatBGIMG?id=1");
            addMini(miniapps, 80992546930757L, "朋友圈", "lanhu_home_mini_moments.png", 7, "/pages/moments/index/index");
            addMini(miniapps, 80992546934853L, "收支统计", "lanhu_home_mini_bill.png", 8, "/pages/me/bill/bill-statistics");
            addMini(miniapps, 80992546943045L, "微信支付", "lanhu_home_mini_wechat_pay.png", 9, "/pages/index/wxPay/wxPay");
            addMini(miniapps, 80992546947141L, "账单详情", "lanhu_home_mini_bill.png", 10, "/pages/me/service/money-details/money-details-list?classify=1");
            addMini(miniapps, 80992546951237L, "支付成功", "lanhu_home_mini_pay_success.png", 11, "/pages/me/service/payment/payment");
            addMini(miniapps, 80992546955333L, "零钱通", "lanhu_home_mini_money_fund.png", 12, "/pages/me/service/wallet/lingtong/index");
            addMini(miniapps, 80992546971717L, "提现", "lanhu_home_mini_withdraw.png", 13, "/pages/me/service/wallet/wallet");
            addMini(miniapps, 80992546975813L, "群发助手", "lanhu_home_mini_group_send.png", 14, "/pages/index/massSending/massSending");
            addMini(miniapps, 80992546984005L, "新的朋友", "lanhu_home_mini_new_friend.png", 15, "/pages/contacts/newFriend/newFriend");
            addMini(miniapps, 80992546988101L, "发现", "lanhu_home_mini_tutorial.png", 16, "/pages/discover/index");
            JSONArray tools = new JSONArray();
            // Internal tools put a route key in url instead of a package address, and their
            // description comes from the caller.
            addInternal(tools, 80992546992197L, "长图拼接", "lanhu_home_tool_long_image.png", 1, "long-image", "多张图片一键合成长图");
            addInternal(tools, 80992547004485L, "九宫格切图", "lanhu_home_tool_watermark.png", 2, "grid-crop", "一键生成朋友圈九宫格");
            // Each category wraps its card array under items, which is the tree
            // HomeData.findFunctionById walks. Category ids differ by one.
            JSONArray categories = new JSONArray()
                    .put(new JSONObject().put("id", 80992546861125L).put("name", "小微").put("code", "wechat-mini")
                            .put("subtitle", "").put("items", miniapps))
                    .put(new JSONObject().put("id", 80992546861126L).put("name", "工具").put("code", "tools")
                            .put("subtitle", JSONObject.NULL).put("items", tools));
            return HomeData.fromJson(new JSONObject().put("banners", banners).put("categories", categories));
        } catch (Exception ignored) {
            return new HomeData();
        }
    }

    /**
     * Declared to throw so that a put failure reaches the catch in create.
     */
    private static void addMini(JSONArray array, long id, String name, String icon, int sort, String page) throws Exception {
        array.put(new JSONObject().put("id", id).put("type", "miniapp")
                .put("url", WECHAT_MINI_URL).put("name", name)
                .put("iconUrl", "https://cdn.example/home-entry/" + icon)
                .put("descr", "微主页".equals(name) || "发现".equals(name) ? "" : JSONObject.NULL)
                .put("sort", sort).put("defaultPage", page)
                .put("sha256", WECHAT_MINI_SHA256).put("signature", WECHAT_MINI_SIGNATURE));
    }

    private static void addInternal(JSONArray array, long id, String name, String icon, int sort,
                                    String route, String descr) throws Exception {
        // Same shape as a mini app entry, but defaultPage, sha256 and signature are JSON null.
        array.put(new JSONObject().put("id", id).put("type", "internal").put("url", route)
                .put("name", name)
                .put("iconUrl", "https://cdn.example/home-entry/" + icon)
                .put("descr", descr).put("sort", sort).put("defaultPage", JSONObject.NULL)
                .put("sha256", JSONObject.NULL).put("signature", JSONObject.NULL));
    }
}
