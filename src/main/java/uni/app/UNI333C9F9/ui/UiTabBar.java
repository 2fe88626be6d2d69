/*
 * Horizontal bar whose items are rebuilt in code by setTabs, one equal-width vertical item per Tab
 * with an icon above a label. A tap only reports the item's index to the listener, and the bar
 * does not change its own highlight. The listener or caller must call setSelectedIndex to show the
 * choice. setSelectedIndex relies on the children being the items setTabs made, with the label as
 * each item's second child.
 */
package uni.app.UNI333C9F9.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import uni.app.UNI333C9F9.R;

/** Bottom tab bar: one icon and title per tab; a tap reports its index to the listener, which selects it. */
public class UiTabBar extends LinearLayout {

    public static final class Tab {
        public final String title;
        public final int iconRes;

        public Tab(String title, int iconRes) {
            this.title = title;
            this.iconRes = iconRes;
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

    /**
     * Read when a tap happens rather than when setTabs runs, so the listener may be set before or
     * after the tabs.
     */
    private OnTabSelectedListener listener;

    public UiTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Removes earlier items first, so a second call replaces the tabs. The new items start
     * unhighlighted until setSelectedIndex is called again.
     */
    public void setTabs(List<Tab> tabs) {
        removeAllViews();
        int pad = ButtonStyle.dp(getContext(), 6);
        int iconSize = ButtonStyle.dp(getContext(), 24);
        for (int i = 0; i < tabs.size(); i++) {
            // Each click lambda captures its own copy, so tapping the third item always reports 2.
            final int index = i;
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, pad, 0, pad);
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(tabs.get(i).iconRes);
            item.addView(icon, new LayoutParams(iconSize, iconSize));
            TextView title = new TextView(getContext());
            title.setText(tabs.get(i).title);
            title.setTextSize(12);
            title.setGravity(Gravity.CENTER);
            item.addView(title);
            item.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onTabSelected(index);
                }
            });
            // Width 0 with weight 1 splits the bar evenly; with four tabs, each item gets a
            // quarter of the width.
            addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /** Highlights the tab at index without reporting it. */
    public void setSelectedIndex(int index) {
        int brand = ContextCompat.getColor(getContext(), R.color.brand_default);
        for (int i = 0; i < getChildCount(); i++) {
            // The cast and the getChildAt(1) label lookup below only hold for items built by
            // setTabs: icon first, label second.
            ViewGroup item = (ViewGroup) getChildAt(i);
            // An index outside 0 to count-1 matches no item, so every tab is then shown
            // unselected.
            item.setSelected(i == index);
            ((TextView) item.getChildAt(1)).setTextColor(i == index ? brand : 0xFF8A8F99);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }
}
