// Stand-in for the app's backend server (the /api/app/... service behind api.base.url): serves the
// endpoints the app calls on 127.0.0.1 with its state in memory, for the tests and the start command.
package stub.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import uni.app.UNI333C9F9.manager.WgtCrypto;

/**
 * Answers {"code":200,"message":"ok","data":...}; a refused call answers another code with its
 * message, and a call that needs a user answers HTTP 401 for a missing, unknown or expired token.
 * SMS and billing are not rebuilt: a code is printed and kept for {@link #lastCode}, and an order
 * stays unpaid until {@link #markOrderPaid}, the payment provider's notice.
 */
public final class BackendServer {
    private static final String APP_ID = "__UNI__STUB0001";
    private static final String APP_VERSION = "1.0.0";
    private static final String[] MINIAPP_FILES = {"manifest.json", "pages/index/index.html", "pages/me/me.html"};
    private static final Pattern ORDER_ACTION = Pattern.compile("/api/app/vip/orders/(\\d+)/(pay|cancel|sync)");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final byte[] miniapp;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    /** Accounts by "phone:", "auth:" (number-auth token) or "wechat:" (WeChat code) key. */
    private final Map<String, User> accounts = new HashMap<>();
    private final Map<String, Session> accessTokens = new HashMap<>();
    private final Map<String, Session> refreshTokens = new HashMap<>();
    private final Map<String, Long> attributionIds = new HashMap<>();
    private final List<String> attributionHeaders = new ArrayList<>();
    private final List<Tier> tiers = new ArrayList<>();
    private final List<CouponConfig> couponConfigs = new ArrayList<>();
    private final List<Coupon> coupons = new ArrayList<>();
    private final Map<Long, Order> orders = new HashMap<>();
    private long nextId = 10000;
    private int activateCalls;

    private BackendServer() throws Exception {
        tiers.add(new Tier(1, "月卡会员", 18, 30, 30, ""));
        tiers.add(new Tier(2, "季卡会员", 45, 90, 90, "热门"));
        tiers.add(new Tier(3, "年卡会员", 128, 360, 365, "超值"));
        couponConfigs.add(new CouponConfig(101, "home", "on_enter", "首页新人券", 8, 0));
        couponConfigs.add(new CouponConfig(102, "home", "on_back", "首页挽留券", 9, 0));
        couponConfigs.add(new CouponConfig(201, "profile", "on_enter", "个人中心专享券", 8.5, 0));
        couponConfigs.add(new CouponConfig(301, "MemberActivity", "on_enter", "年卡专享券", 7, 3));
        couponConfigs.add(new CouponConfig(302, "MemberActivity", "on_back", "会员挽留券", 9.5, 0));
        miniapp = buildMiniapp();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a fresh server on a free port and points the app's api.base.url at it. */
    public static BackendServer start() {
        try {
            BackendServer backend = new BackendServer();
            System.setProperty("api.base.url", backend.baseUrl());
            return backend;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** As the payment provider's notice: pays the order, extends the VIP, uses the coupon. */
    public synchronized void markOrderPaid(long orderId) {
        Order order = orders.get(orderId);
        if (order == null || "paid".equals(order.status)) return;
        order.status = "paid";
        User user = order.user;
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime from = user.vipUntil != null && user.vipUntil.isAfter(now) ? user.vipUntil : now;
        user.vipUntil = from.plusDays(order.tier.days);
        user.tierName = order.tier.name;
        if (order.coupon != null) order.coupon.used = true;
    }

    public synchronized int activateCalls() {
        return activateCalls;
    }

    public synchronized List<String> attributionHeaders() {
        return new ArrayList<>(attributionHeaders);
    }

    // ── HTTP ─────────────────────────────────────────────────────────────

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/miniapp/" + APP_ID + "/" + APP_VERSION + ".mini.enc")) {
                send(exchange, 200, "application/octet-stream", miniapp);
                return;
            }
            if (path.equals("/articles/help.html")) {
                send(exchange, 200, "text/html; charset=utf-8",
                        "<html><body><h1>帮助中心</h1></body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] raw = exchange.getRequestBody().readAllBytes();
            int status = 200;
            JSONObject answer = new JSONObject();
            synchronized (this) {
                String attribution = exchange.getRequestHeaders().getFirst("user_attribution_id");
                if (attribution != null) attributionHeaders.add(attribution);
                try {
                    JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
                    Object data = route(exchange.getRequestMethod(), path,
                            query(exchange.getRequestURI().getRawQuery()), body, exchange.getRequestHeaders());
                    answer.put("code", 200).put("message", "ok").put("data", data == null ? JSONObject.NULL : data);
                } catch (Refused refused) {
                    status = refused.http;
                    answer.put("code", refused.code).put("message", refused.getMessage());
                } catch (Exception e) {
                    status = 500;
                    answer.put("code", 500).put("message", "服务器错误: " + e);
                }
            }
            send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private Object route(String method, String path, Map<String, String> query, JSONObject body,
                         Headers headers) throws Exception {
        switch (method + " " + path) {
            case "POST /api/app/auth/send-code": return sendCode(body.optString("phone"));
            case "POST /api/app/auth/login-by-code": return loginByCode(body.optString("phone"), body.optString("code"));
            case "POST /api/app/auth/login-by-phone": return login("auth:" + required(body, "accessToken"), "", "");
            case "POST /api/app/auth/wechat-login": return login("wechat:" + required(body, "code"), "", "微信用户");
            case "POST /api/app/auth/refresh": return refresh(body.optString("refreshToken"));
            case "GET /api/app/cms/home": return home();
            case "POST /api/app/attribution/activate": return activate(headers);
            case "POST /api/app/auth/logout": logout(session(headers)); return null;
            case "DELETE /api/app/auth/account": deleteAccount(session(headers).user); return null;
            case "GET /api/app/user/profile": return session(headers).user.json();
            case "GET /api/app/vip/status": return status(session(headers).user);
            case "GET /api/app/vip/tiers": session(headers); return tiers();
            case "GET /api/app/vip/coupons/available":
                return available(session(headers).user, query.get("page"), query.get("trigger"));
            case "GET /api/app/vip/coupons/mine": return mine(session(headers).user);
            case "POST /api/app/vip/coupons/claim-all":
                return claimAll(session(headers).user, body.optString("page", null), body.optString("trigger", null));
            case "POST /api/app/vip/orders": return createOrder(session(headers).user, body).json();
            default: break;
        }
        Matcher action = ORDER_ACTION.matcher(path);
        if (!"POST".equals(method) || !action.matches()) throw new Refused(404, "接口不存在", 404);
        User user = session(headers).user;
        Order order = orders.get(Long.parseLong(action.group(1)));
        if (order == null || order.user != user) throw new Refused(404, "订单不存在");
        if ("pay".equals(action.group(2))) return pay(order);
        if ("cancel".equals(action.group(2))) {
            if ("paid".equals(order.status)) throw new Refused(400, "订单已支付，无法取消");
            order.status = "cancelled";
        }
        // sync: billing is not rebuilt, so the order stays as the provider's notice left it.
        return order.json();
    }

    private static String required(JSONObject body, String key) {
        String value = body.optString(key, "").trim();
        if (value.isEmpty()) throw new Refused(400, "参数缺失: " + key);
        return value;
    }

    // ── Auth ─────────────────────────────────────────────────────────────

    private Session session(Headers headers) {
        String auth = headers.getFirst("Authorization");
        Session session = auth == null || !auth.startsWith("Bearer ") ? null : accessTokens.get(auth.substring(7));
        if (session == null) throw new Refused(401, "登录已过期，请重新登录", 401);
        return session;
    }

    private Object sendCode(String phone) {
        if (!phone.matches("\\d{11}")) throw new Refused(400, "手机号格式错误");
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        codes.put(phone, code);
        lastCodes.put(phone, code);
        System.out.println("[backend stand-in] SMS code for " + phone + ": " + code);
        return null;
    }

    private JSONObject loginByCode(String phone, String code) throws Exception {
        if (!code.equals(codes.get(phone))) throw new Refused(400, "验证码错误或已过期");
        codes.remove(phone);
        return login("phone:" + phone, phone, "");
    }

    private JSONObject login(String account, String phone, String nickname) throws Exception {
        User user = accounts.get(account);
        if (user == null) {
            user = new User(nextId++, phone, nickname);
            accounts.put(account, user);
        }
        return newSession(user);
    }

    private JSONObject newSession(User user) throws Exception {
        Session session = new Session(user, token(), token());
        accessTokens.put(session.accessToken, session);
        refreshTokens.put(session.refreshToken, session);
        return new JSONObject().put("accessToken", session.accessToken)
                .put("refreshToken", session.refreshToken).put("userInfo", user.json());
    }

    private JSONObject refresh(String refreshToken) throws Exception {
        Session old = refreshTokens.remove(refreshToken);
        if (old == null) throw new Refused(401, "登录已过期，请重新登录");
        accessTokens.remove(old.accessToken);
        return newSession(old.user);
    }

    private void logout(Session session) {
        accessTokens.remove(session.accessToken);
        refreshTokens.remove(session.refreshToken);
    }

    /** Anonymises the user and ends all its sessions; its orders stay. */
    private void deleteAccount(User user) {
        user.phone = "";
        user.nickname = "已注销用户";
        user.avatar = "";
        accounts.values().removeIf(u -> u == user);
        accessTokens.values().removeIf(s -> s.user == user);
        refreshTokens.values().removeIf(s -> s.user == user);
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    // ── Home and attribution ─────────────────────────────────────────────

    private JSONObject home() throws Exception {
        String packageUrl = baseUrl() + "/miniapp/" + APP_ID + "/" + APP_VERSION + ".mini.enc";
        JSONArray banners = new JSONArray().put(new JSONObject().put("id", 1).put("title", "开通会员，畅享全部功能")
                .put("imageUrl", "").put("type", "internal").put("url", "member").put("sort", 1));
        JSONArray minis = new JSONArray().put(item(11, "miniapp", "示例小应用", packageUrl, "小应用示例")
                .put("defaultPage", "/pages/index/index").put("size", miniapp.length)
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(miniapp))));
        JSONArray tools = new JSONArray()
                .put(item(21, "internal", "长图拼接", "long-image", "多张图片一键合成长图"))
                .put(item(22, "internal", "九宫格切图", "grid-crop", "一键生成朋友圈九宫格"))
                .put(item(23, "internal", "会员中心", "member", "开通会员"))
                .put(item(24, "internal", "个人中心", "profile", "账号与会员"))
                .put(item(25, "web", "帮助中心", baseUrl() + "/articles/help.html", "常见问题"))
                .put(item(26, "quickapp", "快应用", "quick://demo", "即将上线"));
        JSONArray categories = new JSONArray()
                .put(new JSONObject().put("id", 10).put("name", "小微").put("code", "wechat-mini")
                        .put("subtitle", "").put("items", minis))
                .put(new JSONObject().put("id", 20).put("name", "工具").put("code", "tools")
                        .put("subtitle", "").put("items", tools));
        return new JSONObject().put("banners", banners).put("categories", categories);
    }

    private static JSONObject item(long id, String type, String name, String url, String descr) throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("name", name).put("url", url)
                .put("descr", descr).put("iconUrl", "").put("sort", id % 10);
    }

    /** A device (by its id headers) is matched once and keeps its attribution id. */
    private JSONObject activate(Headers headers) throws Exception {
        activateCalls++;
        String device = headers.getFirst("android_id_md5");
        if (device == null) device = headers.getFirst("oaid_md5");
        if (device == null || device.isEmpty()) return new JSONObject().put("matched", false);
        Long id = attributionIds.get(device);
        if (id == null) {
            id = nextId++;
            attributionIds.put(device, id);
        }
        return new JSONObject().put("matched", true).put("userAttributionId", id);
    }

    // ── VIP ──────────────────────────────────────────────────────────────

    private static JSONObject status(User user) throws Exception {
        boolean active = user.vipUntil != null && user.vipUntil.isAfter(LocalDateTime.now());
        return new JSONObject().put("vipExpireAt", user.vipUntil == null ? "" : TIME.format(user.vipUntil))
                .put("expired", !active).put("tierName", user.tierName);
    }

    private JSONArray tiers() throws Exception {
        JSONArray items = new JSONArray();
        for (Tier tier : tiers) {
            items.put(new JSONObject().put("id", tier.id).put("name", tier.name).put("price", tier.price)
                    .put("originalPrice", tier.originalPrice).put("durationDays", tier.days)
                    .put("tag", tier.tag).put("description", tier.days + " 天会员权益").put("sort", tier.id)
                    .put("status", 1));
        }
        return items;
    }

    private static boolean matches(CouponConfig config, String page, String trigger) {
        return (page == null || page.equals(config.page)) && (trigger == null || trigger.equals(config.action));
    }

    private Coupon claimed(User user, CouponConfig config) {
        for (Coupon coupon : coupons) {
            if (coupon.user == user && coupon.config == config) return coupon;
        }
        return null;
    }

    private JSONArray available(User user, String page, String trigger) throws Exception {
        JSONArray items = new JSONArray();
        for (CouponConfig config : couponConfigs) {
            if (matches(config, page, trigger)) {
                items.put(config.json().put("id", config.id).put("claimed", claimed(user, config) != null)
                        .put("status", 0));
            }
        }
        return items;
    }

    private JSONObject claimAll(User user, String page, String trigger) throws Exception {
        JSONArray ids = new JSONArray();
        JSONArray configIds = new JSONArray();
        for (CouponConfig config : couponConfigs) {
            if (matches(config, page, trigger) && claimed(user, config) == null) {
                Coupon coupon = new Coupon(nextId++, user, config, LocalDateTime.now().plusDays(7));
                coupons.add(coupon);
                ids.put(coupon.id);
                configIds.put(config.id);
            }
        }
        return new JSONObject().put("ids", ids).put("couponConfigIds", configIds);
    }

    private JSONArray mine(User user) throws Exception {
        JSONArray items = new JSONArray();
        for (Coupon coupon : coupons) {
            if (coupon.user == user) {
                items.put(coupon.config.json().put("id", coupon.id).put("claimedId", coupon.id)
                        .put("couponConfigId", coupon.config.id).put("claimed", true)
                        .put("status", coupon.status()).put("expiresAt", TIME.format(coupon.expiresAt)));
            }
        }
        return items;
    }

    private Order createOrder(User user, JSONObject body) {
        Tier tier = null;
        for (Tier t : tiers) {
            if (t.id == body.optLong("tierId")) tier = t;
        }
        if (tier == null) throw new Refused(404, "会员套餐不存在");
        String channel = body.optString("payChannel");
        if (!"wechat".equals(channel) && !"alipay".equals(channel)) throw new Refused(400, "不支持的支付方式");
        Coupon coupon = null;
        long couponId = body.optLong("couponId", 0L);
        if (couponId > 0L) {
            for (Coupon c : coupons) {
                if (c.id == couponId && c.user == user) coupon = c;
            }
            if (coupon == null || coupon.status() != 0
                    || (coupon.config.tierId > 0 && coupon.config.tierId != tier.id)) {
                throw new Refused(400, "优惠券不可用");
            }
        }
        double discount = coupon == null ? 0 : Math.round(tier.price * (10 - coupon.config.value) * 10) / 100.0;
        Order order = new Order(nextId++, user, tier, coupon, channel, discount);
        orders.put(order.id, order);
        return order;
    }

    /** The pay params that the app reads, filled from the order; billing is not rebuilt, nothing is signed. */
    private JSONObject pay(Order order) throws Exception {
        if (!"unpaid".equals(order.status)) throw new Refused(400, "订单状态不可支付");
        JSONObject params = new JSONObject().put("orderId", order.id).put("payType", order.channel);
        if ("wechat".equals(order.channel)) {
            return params.put("appId", "wx_stub_app").put("partnerId", "stub_partner").put("prepayId", "wx" + order.id)
                    .put("nonceStr", token()).put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                    .put("packageValue", "Sign=WXPay").put("sign", "unsigned");
        }
        return params.put("payload", order.json().toString());
    }

    // ── Mini-app package ─────────────────────────────────────────────────

    /** Zips the files kept in resources/miniapp and encrypts them in WgtCrypto's layout. */
    private byte[] buildMiniapp() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : MINIAPP_FILES) {
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = BackendServer.class.getResourceAsStream("/miniapp/" + name)) {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        }
        return WgtCrypto.encrypt(zip.toByteArray(), WgtCrypto.password());
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    // ── State ────────────────────────────────────────────────────────────

    /** A refused call: its code and message, answered with HTTP 200 unless http says otherwise. */
    private static final class Refused extends RuntimeException {
        final int code;
        final int http;

        Refused(int code, String message) {
            this(code, message, 200);
        }

        Refused(int code, String message, int http) {
            super(message);
            this.code = code;
            this.http = http;
        }
    }

    private static final class User {
        final long id;
        String phone;
        String nickname;
        String avatar = "";
        LocalDateTime vipUntil;
        String tierName = "";

        User(long id, String phone, String nickname) {
            this.id = id;
            this.phone = phone;
            this.nickname = nickname;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("phone", phone).put("nickname", nickname).put("avatar", avatar);
        }
    }

    private static final class Session {
        final User user;
        final String accessToken;
        final String refreshToken;

        Session(User user, String accessToken, String refreshToken) {
            this.user = user;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }
    }

    private static final class Tier {
        final long id;
        final String name;
        final double price;
        final double originalPrice;
        final int days;
        final String tag;

        Tier(long id, String name, double price, double originalPrice, int days, String tag) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.originalPrice = originalPrice;
            this.days = days;
            this.tag = tag;
        }
    }

    /** A coupon offer on a page for a trigger; value is the discount in folds (8 pays 80 %). */
    private static final class CouponConfig {
        final long id;
        final String page;
        final String action;
        final String name;
        final double value;
        final long tierId;

        CouponConfig(long id, String page, String action, String name, double value, long tierId) {
            this.id = id;
            this.page = page;
            this.action = action;
            this.name = name;
            this.value = value;
            this.tierId = tierId;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("couponName", name).put("description", tierId > 0 ? "限指定套餐" : "全部套餐可用")
                    .put("type", 1).put("value", value).put("tierId", tierId).put("page", page).put("action", action);
        }
    }

    /** A user's claimed coupon. */
    private static final class Coupon {
        final long id;
        final User user;
        final CouponConfig config;
        final LocalDateTime expiresAt;
        boolean used;

        Coupon(long id, User user, CouponConfig config, LocalDateTime expiresAt) {
            this.id = id;
            this.user = user;
            this.config = config;
            this.expiresAt = expiresAt;
        }

        int status() {
            return used ? 1 : LocalDateTime.now().isAfter(expiresAt) ? 2 : 0;
        }
    }

    private static final class Order {
        final long id;
        final User user;
        final Tier tier;
        final Coupon coupon;
        final String channel;
        final double discount;
        String status = "unpaid";

        Order(long id, User user, Tier tier, Coupon coupon, String channel, double discount) {
            this.id = id;
            this.user = user;
            this.tier = tier;
            this.coupon = coupon;
            this.channel = channel;
            this.discount = discount;
        }

        double payAmount() {
            return Math.round((tier.price - discount) * 100) / 100.0;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("tierId", tier.id).put("payChannel", channel)
                    .put("amount", tier.price).put("couponDiscount", discount).put("payAmount", payAmount())
                    .put("status", status);
        }
    }
}
