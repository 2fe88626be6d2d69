// Stand-in for the DCloud uniMP runtime: the launch tab bar, one tab for each entry of the
// package's tab list (manifest.json "tabBar": {"list": [{"pagePath", "text"}]}).
package io.dcloud.common.core.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;

public class TabBarWebview extends LinearLayout {
    private final List<String> tabPaths = new ArrayList<>();

    /** Starts hidden; onTab receives the page path of a tapped tab. */
    public TabBarWebview(Context context, JSONArray list, Consumer<String> onTab) {
        super(context);
        setVisibility(GONE);
        for (int i = 0; list != null && i < list.length(); i++) {
            org.json.JSONObject item = list.optJSONObject(i);
            String path = item == null ? "" : item.optString("pagePath");
            tabPaths.add(path);
            TextView tab = new TextView(context);
            tab.setText(item == null ? "" : item.optString("text"));
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(v -> onTab.accept(path));
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void showTabBar(JSONObject options) {
        setVisibility(VISIBLE);
    }

    public void hideTabBar(JSONObject options) {
        setVisibility(GONE);
    }

    public boolean checkPagePathIsTab(String path) {
        return tabPaths.contains(path);
    }
}
