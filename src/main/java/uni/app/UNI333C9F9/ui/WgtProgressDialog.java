/*
 * Wraps a Dialog with no title that cannot be cancelled. It is built on the first show and reused
 * after that. show sets the title and displays the dialog, update writes the step text and bar
 * progress, and dismiss hides it only while it is showing. update uses views that show creates, so
 * it must not run before the first show.
 */
package uni.app.UNI333C9F9.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Progress of a mini-app download and install: title, current step and percentage. */
public class WgtProgressDialog {

    private final Context context;
    private Dialog dialog;
    private TextView titleView;
    private TextView stepView;
    private ProgressBar progressBar;

    public WgtProgressDialog(Context context) {
        this.context = context;
    }

    public void show(String title) {
        // Built only once; later calls just retitle and reshow the same dialog.
        if (dialog == null) {
            int pad = ButtonStyle.dp(context, 24);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(pad, pad, pad, pad);
            titleView = new TextView(context);
            titleView.setTextSize(17);
            content.addView(titleView);
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // With a maximum of 100, the percent passed to update is the progress value directly.
            progressBar.setMax(100);
            content.addView(progressBar);
            stepView = new TextView(context);
            content.addView(stepView);
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back and outside taps cannot close it, so only dismiss ends it.
            dialog.setCancelable(false);
            dialog.setContentView(content);
        }
        titleView.setText(title);
        dialog.show();
    }

    public void update(String step, int percent) {
        // For example, step "Unpacking" and 40 give "Unpacking 40%" and a bar at 40 of 100.
        stepView.setText(step + " " + percent + "%");
        progressBar.setProgress(percent);
    }

    public void dismiss() {
        // Before any show, or once already hidden, this does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
