/*
 * Builds a home category from its JSON object, using 0 or "" for each missing field; a null object
 * yields an all-default category with no items.
 */
package uni.app.UNI333C9F9.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uni.app.UNI333C9F9.util.JsonValues;

/** 首页分类：名称、编码、副标题及其功能卡片。 */
public class CategoryItem {
    public long id;
    public String name = "";
    public String code = "";
    public String subtitle = "";
    public final List<FunctionItem> items = new ArrayList<>();

    public static CategoryItem fromJson(JSONObject o) {
        CategoryItem c = new CategoryItem();
        if (o == null) return c;
        c.id = o.optLong("id", 0L);
        c.name = JsonValues.optString(o, "name", "");
        c.code = JsonValues.optString(o, "code", "");
        c.subtitle = JsonValues.optString(o, "subtitle", "");
        // A missing items array leaves the list empty, and entries that are not objects are
        // skipped, so list positions may not match array indexes.
        JSONArray arr = o.optJSONArray("items");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject f = arr.optJSONObject(i);
                if (f != null) c.items.add(FunctionItem.fromJson(f));
            }
        }
        return c;
    }
}
