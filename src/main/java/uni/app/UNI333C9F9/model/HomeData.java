/*
 * Parses the home screen's banners and categories from JSON and searches the category tree for a
 * function card by id. Each list keeps array order and skips non-object entries.
 */
package uni.app.UNI333C9F9.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeData {
    public final List<BannerItem> banners = new ArrayList<>();
    public final List<CategoryItem> categories = new ArrayList<>();

    public static HomeData fromJson(JSONObject o) {
        HomeData h = new HomeData();
        if (o == null) return h;
        JSONArray ba = o.optJSONArray("banners");
        if (ba != null) {
            for (int i = 0; i < ba.length(); i++) {
                JSONObject b = ba.optJSONObject(i);
                if (b != null) h.banners.add(BannerItem.fromJson(b));
            }
        }
        JSONArray ca = o.optJSONArray("categories");
        if (ca != null) {
            for (int i = 0; i < ca.length(); i++) {
                JSONObject c = ca.optJSONObject(i);
                if (c != null) h.categories.add(CategoryItem.fromJson(c));
            }
        }
        return h;
    }

    /**
     * Search is depth-first and pre-order: categories in order, and within each a card is checked
     * before its children. When ids repeat, the first match in that order wins; null if none
     * matches.
     */
    public FunctionItem findFunctionById(long id) {
        for (CategoryItem c : categories) {
            FunctionItem f = findInItems(c.items, id);
            if (f != null) return f;
        }
        return null;
    }

    private static FunctionItem findInItems(List<FunctionItem> list, long id) {
        for (FunctionItem f : list) {
            if (f.id == id) return f;
            FunctionItem sub = findInItems(f.items, id);
            if (sub != null) return sub;
        }
        return null;
    }
}
