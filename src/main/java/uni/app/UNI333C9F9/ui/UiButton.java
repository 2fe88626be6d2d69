/*
 * Button subclass whose constructors turn off all-caps and apply the green style. setType swaps
 * the rounded background and the text colour: the brand fill with white text for GREEN, and one
 * fixed fill and text colour for every other type.
 */
package uni.app.UNI333C9F9.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import uni.app.UNI333C9F9.R;

/** A rounded button in one of the {@link ButtonStyle.Type} looks; green unless set otherwise. */
public class UiButton extends Button {

    public UiButton(Context context) {
        this(context, null);
    }

    public UiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(false);
        setType(ButtonStyle.Type.GREEN);
    }

    /**
     * Every type other than GREEN gets the same look, so a new ButtonStyle.Type value changes
     * nothing here until this method handles it.
     */
    public void setType(ButtonStyle.Type type) {
        boolean green = type == ButtonStyle.Type.GREEN;
        int fill = green ? ContextCompat.getColor(getContext(), R.color.brand_default) : 0xFFF2F3F5;
        // 8 goes to ButtonStyle.rounded as the corner size, and that method decides its unit.
        setBackground(ButtonStyle.rounded(getContext(), fill, 8));
        setTextColor(green ? Color.WHITE : 0xFF1F2329);
    }
}
