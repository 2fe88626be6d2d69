package uni.app.UNI333C9F9.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/** Button looks and the small drawing helpers the UI kit shares. */
public final class ButtonStyle {

    public enum Type {
        GREEN,
        SECONDARY
    }

    private ButtonStyle() {
    }

    /** A solid rounded rectangle of the given colour. */
    static GradientDrawable rounded(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
