/*
 * Parses a card or category from JSON, recursing into its items array so categories nest to any
 * depth. It also converts a mini app card into the version info used to fetch its package. Missing
 * keys default to empty strings or zero, and a null object yields an empty item rather than null.
 */
package uni.app.UNI333C9F9.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uni.app.UNI333C9F9.manager.WgtVersionInfo;
import uni.app.UNI333C9F9.util.JsonValues;

/**
 * 功能卡片 / 分类的通用模型。
 *
 * <p>一个 {@code FunctionItem} 既可是卡片也可是分类；分类的子项挂在
 * {@link #items} 下，可多级嵌套。</p>
 */
public class FunctionItem {
    public long id;
    public String type = "";
    public String name = "";
    public String iconUrl = "";
    public String descr = "";
    /**
     * 外部跳转 / 内部路由。{@code type=internal} 时该字段为内部键，
     * 例如 {@code long-image}（长图拼接）或 {@code grid-crop}（九宫格切图）。
     */
    public String url = "";
    /** 子项，分类使用 */
    public final List<FunctionItem> items = new ArrayList<>();
    /** type=miniapp 时使用，如 "/pages/moments/index/index" */
    public String defaultPage = "";
    /** 小程序包完整性信息 */
    public String sha256 = "";
    public String signature = "";
    /** 小程序包大小 */
    public long size;
    public int sort;

    public static FunctionItem fromJson(JSONObject o) {
        FunctionItem f = new FunctionItem();
        if (o == null) return f;
        f.id = o.optLong("id", 0L);
        f.type = JsonValues.optString(o, "type", "");
        f.name = JsonValues.optString(o, "name", "");
        f.iconUrl = JsonValues.optString(o, "iconUrl", "");
        f.descr = JsonValues.optString(o, "descr", "");
        f.url = JsonValues.optString(o, "url", "");
        f.sort = o.optInt("sort", 0);
        f.defaultPage = JsonValues.optString(o, "defaultPage", "");
        f.size = o.optLong("size", 0L);
        f.sha256 = JsonValues.optString(o, "sha256", "");
        f.signature = JsonValues.optString(o, "signature", "");
        // Only object entries become children; nulls, numbers or strings inside items are skipped.
        // Child order follows the array, and recursion depth equals the JSON nesting depth.
        JSONArray arr = o.optJSONArray("items");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject c = arr.optJSONObject(i);
                if (c != null) f.items.add(fromJson(c));
            }
        }
        return f;
    }

    public boolean isMiniapp() {
        return "miniapp".equals(type);
    }

    /** 转成 WgtVersionInfo，带上包地址、页面和校验字段 */
    public WgtVersionInfo toVersionInfo() {
        // url, name, defaultPage, size, sha256 and signature are copied as they are. id, sort,
        // type, iconUrl and children are not carried over.
        WgtVersionInfo v = new WgtVersionInfo();
        v.url = url;
        v.name = name;
        v.defaultPage = defaultPage;
        v.size = size;
        v.sha256 = sha256;
        v.signature = signature;
        return v;
    }
}
