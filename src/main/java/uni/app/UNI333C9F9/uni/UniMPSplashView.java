package uni.app.UNI333C9F9.uni;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import io.dcloud.feature.sdk.Interface.IUniMPSplashView;

/**
 * Splash shown by the uniMP runtime while a mini-app starts: a white page with a spinner.
 */
public class UniMPSplashView implements IUniMPSplashView {
    @Override
    public View getSplashView(Context context, String appId) {
        // A new view is built per call and appId is ignored, so every mini-app gets the same
        // splash with a centred spinner.
        FrameLayout splash = new FrameLayout(context);
        splash.setBackgroundColor(Color.WHITE);
        splash.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return splash;
    }
}
