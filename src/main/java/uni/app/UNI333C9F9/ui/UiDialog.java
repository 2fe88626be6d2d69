package uni.app.UNI333C9F9.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.TextView;

import uni.app.UNI333C9F9.model.VipCoupon;

/** The app's dialogs: confirm, two-way choice, bottom action sheet and the coupon popup. */
public final class UiDialog {

    private UiDialog() {
    }

    /** Cancel only closes; confirm runs onConfirm. Links in the message are clickable. */
    public static void showConfirm(Activity activity, String title, CharSequence message,
                                   String cancelText, String confirmText, Runnable onConfirm) {
        // A null onCancel makes cancel only close the dialog, because run skips a null action.
        showChoice(activity, title, message, cancelText, null, confirmText, onConfirm);
    }

    /**
     * Each button closes the dialog and runs its action when there is one. With no message, the
     * title is shown as the message, where a long text is not cut.
     */
    public static void showChoice(Activity activity, String title, CharSequence message,
                                  String cancelText, Runnable onCancel,
                                  String confirmText, Runnable onConfirm) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(message == null ? null : title)
                .setMessage(message == null ? title : message)
                .setNegativeButton(cancelText, (d, which) -> run(onCancel))
                .setPositiveButton(confirmText, (d, which) -> run(onConfirm))
                .show();
        // The message view exists only after show(), so links are made clickable here rather than
        // on the builder. findViewById gives null when no message view was created.
        TextView text = dialog.findViewById(android.R.id.message);
        if (text != null) {
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /** One action above a cancel button, at the bottom of the screen. */
    public static void showBottomSheet(Activity activity, String actionText, Runnable action,
                                       String cancelText) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setItems(new CharSequence[]{actionText}, (d, which) -> run(action))
                .setNegativeButton(cancelText, null)
                .create();
        // create() rather than show() gives access to the window before it appears, so the sheet
        // opens at the bottom instead of moving there.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    /** Offers the coupon; claiming runs onClaim and closes the popup. Returns the shown dialog. */
    public static Dialog showCoupon(Activity activity, VipCoupon coupon, Runnable onClaim) {
        // The expiry goes on its own line, with no leading newline when the description is empty.
        // For example, "A" gives "A\n有效期至 X", while "" gives just "有效期至 X". Both fields are
        // expected to be non-null.
        String message = coupon.description;
        if (!coupon.expiresAt.isEmpty()) {
            message = (message.isEmpty() ? "" : message + "\n") + "有效期至 " + coupon.expiresAt;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(coupon.name)
                .setMessage(message)
                .setNegativeButton("关闭", null)
                .setPositiveButton("立即领取", (d, which) -> run(onClaim))
                .show();
    }

    /**
     * Lets every button take an optional action.
     */
    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }
}
