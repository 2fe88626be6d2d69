/*
 * Keeps a static list of weak references to activities. For each activity, it adds or removes a
 * tagged, full-window TextView on the decor view according to VipStatusStore.loadLatest. refresh
 * registers the activity and brings its mark in line with the stored status. refreshAll drops
 * cleared references and refreshes every live activity. remove unregisters the activity and strips
 * its mark. The list has no locking, and every call touches views, so calls belong on the main
 * thread.
 */
package uni.app.UNI333C9F9.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uni.app.UNI333C9F9.model.VipStatus;
import uni.app.UNI333C9F9.model.VipStatusStore;

/**
 * Lays a watermark over mini-app screens while the last saved VIP status is not active. The
 * status is read from VipStatusStore because the mini-app may run in another process. Screens
 * are tracked weakly so a finished one is not kept alive.
 */
public final class WatermarkController {

    /**
     * The tag is how refresh and remove find an existing mark, so refresh never stacks a second
     * one on the same window.
     */
    private static final String WATERMARK_TAG = "vip_watermark";
    private static final List<WeakReference<Activity>> TRACKED = new ArrayList<>();

    private WatermarkController() {
    }

    public static void refresh(Activity activity) {
        // Registration happens once per activity; indexOf compares by identity.
        if (indexOf(activity) < 0) {
            TRACKED.add(new WeakReference<>(activity));
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View watermark = decor.findViewWithTag(WATERMARK_TAG);
        VipStatus status = VipStatusStore.loadLatest(activity);
        // A null status, meaning nothing saved, counts as not active, so the mark is shown.
        if (status != null && status.isActive()) {
            if (watermark != null) {
                decor.removeView(watermark);
            }
        } else if (watermark == null) {
            TextView mark = new TextView(activity);
            mark.setTag(WATERMARK_TAG);
            mark.setText("开通会员去除水印");
            mark.setTextSize(28);
            mark.setTextColor(0x33000000);
            mark.setGravity(Gravity.CENTER);
            mark.setRotation(-30);
            // Added to the decor view with MATCH_PARENT on both sides, so it spans the whole
            // window, not just the content area.
            decor.addView(mark, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public static void remove(Activity activity) {
        int index = indexOf(activity);
        if (index >= 0) {
            TRACKED.remove(index);
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View watermark = decor.findViewWithTag(WATERMARK_TAG);
        if (watermark != null) {
            decor.removeView(watermark);
        }
    }

    public static void refreshAll() {
        // Cleared references go first. The loop then walks a copy because refresh may add to
        // TRACKED while it runs.
        TRACKED.removeIf(ref -> ref.get() == null);
        for (WeakReference<Activity> ref : new ArrayList<>(TRACKED)) {
            Activity activity = ref.get();
            if (activity != null) {
                refresh(activity);
            }
        }
    }

    /**
     * Linear scan by identity; returns -1 when the activity is not tracked.
     */
    private static int indexOf(Activity activity) {
        for (int i = 0; i < TRACKED.size(); i++) {
            if (TRACKED.get(i).get() == activity) {
                return i;
            }
        }
        return -1;
    }
}
