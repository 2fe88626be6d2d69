/*
 * Builds a white bar in code, with a square back control at the start and a single-line title
 * centred between equal margins. A tap on the back control unwraps the view's context to its
 * Activity and calls onBackPressed. If no Activity is found, the tap does nothing. setTitle is the
 * only way to change the text afterwards.
 */
package uni.app.UNI333C9F9.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Top bar with a back arrow (the activity's back action) and a centred title. */
public class UiNavBar extends FrameLayout {

    private final TextView title;

    public UiNavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        // One 48 dp value sizes the back control's square, the bar height and both title margins,
        // so all three stay in step.
        int height = ButtonStyle.dp(context, 48);
        TextView back = new TextView(context);
        back.setText("‹");
        back.setTextSize(28);
        back.setTextColor(0xFF1F2329);
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> {
            Activity activity = activity();
            if (activity != null) {
                activity.onBackPressed();
            }
        });
        addView(back, new LayoutParams(height, height, Gravity.START | Gravity.CENTER_VERTICAL));
        title = new TextView(context);
        title.setTextSize(17);
        title.setTextColor(0xFF1F2329);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        params.leftMargin = height;
        // The right margin matches the back control's width even though nothing sits on the right.
        // Without it the title would centre in the remaining width and sit off-centre.
        params.rightMargin = height;
        addView(title, params);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    private Activity activity() {
        Context context = getContext();
        // A view built with a wrapped context, such as a theme wrapper, holds a ContextWrapper
        // rather than the Activity. The loop peels wrappers off until it reaches an Activity or a
        // base that is not a wrapper.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
