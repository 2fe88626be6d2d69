package uni.app.UNI333C9F9.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import uni.app.UNI333C9F9.R;
import uni.app.UNI333C9F9.model.BannerItem;
import uni.app.UNI333C9F9.model.CategoryItem;
import uni.app.UNI333C9F9.model.FunctionItem;
import uni.app.UNI333C9F9.model.HomeData;

/**
 * Fills the home tab: banners first, then each category with its items; nested items sit
 * indented beneath their parent. Icons are plain placeholders.
 */
public class HomeRenderer {

    public interface Listener {
        void onFunctionClicked(FunctionItem item);

        void onBannerClicked(BannerItem item);
    }

    private final LinearLayout content;

    public HomeRenderer(View root) {
        content = root.findViewById(R.id.home_content);
    }

    public void render(HomeData data, Listener listener) {
        content.removeAllViews();
        Context context = content.getContext();
        int brand = ContextCompat.getColor(context, R.color.brand_default);
        int pad = ButtonStyle.dp(context, 16);
        for (BannerItem banner : data.banners) {
            TextView view = new TextView(context);
            view.setText(banner.title);
            view.setTextSize(18);
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(pad, pad * 2, pad, pad * 2);
            view.setBackground(ButtonStyle.rounded(context, brand, 12));
            view.setOnClickListener(v -> listener.onBannerClicked(banner));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(pad, pad, pad, 0);
            content.addView(view, params);
        }
        for (CategoryItem category : data.categories) {
            TextView header = new TextView(context);
            header.setText(category.name);
            header.setTextSize(17);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setTextColor(0xFF1F2329);
            header.setPadding(pad, pad, pad, pad / 2);
            content.addView(header);
            if (!category.subtitle.isEmpty()) {
                TextView subtitle = new TextView(context);
                subtitle.setText(category.subtitle);
                subtitle.setTextSize(12);
                subtitle.setTextColor(0xFF8A8F99);
                subtitle.setPadding(pad, 0, pad, pad / 2);
                content.addView(subtitle);
            }
            addItems(context, category.items, 0, listener);
        }
    }

    private void addItems(Context context, List<FunctionItem> items, int depth, Listener listener) {
        int pad = ButtonStyle.dp(context, 16);
        int iconSize = ButtonStyle.dp(context, 40);
        for (FunctionItem item : items) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundColor(Color.WHITE);
            row.setPadding(pad + depth * pad * 2, pad / 2, pad, pad / 2);
            View icon = new View(context);
            icon.setBackground(ButtonStyle.rounded(context, 0xFFD5F3E1, 8));
            row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(pad, 0, 0, 0);
            TextView name = new TextView(context);
            name.setText(item.name);
            name.setTextSize(16);
            name.setTextColor(0xFF1F2329);
            texts.addView(name);
            if (!item.descr.isEmpty()) {
                TextView descr = new TextView(context);
                descr.setText(item.descr);
                descr.setTextSize(12);
                descr.setTextColor(0xFF8A8F99);
                texts.addView(descr);
            }
            row.addView(texts);
            row.setOnClickListener(v -> listener.onFunctionClicked(item));
            content.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            addItems(context, item.items, depth + 1, listener);
        }
    }
}
