package uni.app.UNI333C9F9.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Full-screen pages: see-through system bars, hidden until the user swipes them in. */
public final class EdgeToEdge {

    private static final int HIDDEN_BARS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private EdgeToEdge() {
    }

    public static void transparentSystemBars(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    public static void hideSystemBars(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(HIDDEN_BARS);
    }

    /** Hides the bars again whenever the system brings them back. */
    public static void keepSystemBarsHidden(Activity activity) {
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                hideSystemBars(activity);
            }
        });
    }

    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        if (hasFocus) {
            hideSystemBars(activity);
        }
    }
}
