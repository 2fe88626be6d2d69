package uni.app.UNI333C9F9.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** The page root: a plain light background holding the page's own layout. */
public class UiPageBackground extends FrameLayout {

    public UiPageBackground(Context context) {
        super(context);
        setBackgroundColor(0xFFF5F6F8);
    }

    /**
     * Replaces any earlier content, so the page holds exactly one child, stretched to fill it.
     */
    public void setPageContent(View content) {
        removeAllViews();
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
