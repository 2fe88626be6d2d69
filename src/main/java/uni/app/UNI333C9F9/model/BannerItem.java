/*
 * Holds one home banner parsed from JSON, with empty-string or zero defaults for missing keys, and
 * tells whether the banner opens a mini app.
 */
package uni.app.UNI333C9F9.model;

import org.json.JSONObject;

import uni.app.UNI333C9F9.util.JsonValues;

public class BannerItem {
    public long id;
    public String title = "";
    public String imageUrl = "";
    public String type = "";
    public String url = "";
    public int sort;
    /** 内嵌小程序包完整性信息。 */
    public String sha256 = "";
    public String signature = "";

    public static BannerItem fromJson(JSONObject o) {
        BannerItem b = new BannerItem();
        // A null object gives a banner with all defaults rather than null.
        if (o == null) return b;
        b.id = o.optLong("id", 0L);
        b.title = JsonValues.optString(o, "title", "");
        b.imageUrl = JsonValues.optString(o, "imageUrl", "");
        b.type = JsonValues.optString(o, "type", "");
        b.url = JsonValues.optString(o, "url", "");
        b.sort = o.optInt("sort", 0);
        b.sha256 = JsonValues.optString(o, "sha256", "");
        b.signature = JsonValues.optString(o, "signature", "");
        return b;
    }

    /**
     * The match is exact and case-sensitive; any other type, including empty, is not a mini app.
     */
    public boolean isMiniapp() { return "miniapp".equals(type); }
}
