/*
 * Implements an image button that switches between an on image and an off image and grays itself
 * out with a color filter while disabled. It installs a MultiStateTouchListener on itself. The off
 * image and the pressed color come from XML attributes, and the on image is whatever drawable the
 * view already shows when init runs.
 */
package live.fantag.fantagcapture.view;

import app.view.touch.MultiStateTouchListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import live.fantag.fantagcapture.R;

public class MultiStateButton extends AppCompatImageView {
    public boolean isOn;
    public int pressedColor;
    public int disabledColor;
    public Drawable onDrawable;
    public Drawable offDrawable;

    public MultiStateButton(Context context) {
        super(context);
        onDrawable = null;
        offDrawable = null;
        isOn = false;
        // pressedColor is still its default 0 here, and no image is set yet, so both states get
        // null drawables.
        init(false, null, pressedColor);
    }

    public MultiStateButton(Context context, AttributeSet attr) {
        super(context, attr);
        onDrawable = null;
        offDrawable = null;
        isOn = false;
        // The disabled tint is read only in this constructor; in the code-built one it stays 0.
        disabledColor = context.getResources().getColor(R.color.colorPrimaryFade);
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attr, R.styleable.MultiStateButton, 0, 0);
        try {
            // Without the isOn attribute the button starts on, while one built in code starts off.
            // These locals shadow the fields and reach them through init.
            boolean isOn = attributes.getBoolean(R.styleable.MultiStateButton_isOn, true);
            Drawable offSrc = attributes.getDrawable(R.styleable.MultiStateButton_offSrc);
            int pressedColor = attributes.getColor(R.styleable.MultiStateButton_pressedColor, context.getResources().getColor(R.color.colorPrimary));
            this.init(isOn, offSrc, pressedColor);
        } finally {
            attributes.recycle();
        }
    }

    public final void init(boolean isOn, Drawable offSrc, int pressedColor) {
        // The on image is whatever the view shows at this moment, set from the src attribute by
        // the superclass constructor. With no offSrc, both states show the same image.
        this.onDrawable = this.getDrawable();
        this.offDrawable = offSrc == null ? this.getDrawable() : offSrc;
        this.pressedColor = pressedColor;
        this.setOnTouchListener(new MultiStateTouchListener(this));
        this.setState(isOn);
    }

    public boolean isOn() {
        return this.isOn;
    }

    public boolean toggle() {
        this.setState(!this.isOn);
        return this.isOn;
    }

    public void setState(boolean isOn) {
        this.isOn = isOn;
        this.setImageDrawable(isOn ? this.onDrawable : this.offDrawable);
        // The disabled tint is reapplied after every image swap, because the newly set drawable
        // may not carry the filter. A button made in code has no image to tint yet.
        if (this.getDrawable() != null) {
            if (this.isEnabled()) {
                this.getDrawable().clearColorFilter();
            } else {
                this.getDrawable().setColorFilter(this.disabledColor, PorterDuff.Mode.SRC_IN);
            }
        }

        this.invalidate();
        this.requestLayout();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Clickability follows the enabled flag, so a disabled button ignores clicks. The tint
        // follows the same rule as setState, so the current image shows the state at once.
        this.setClickable(enabled);
        if (this.getDrawable() != null) {
            if (enabled) {
                this.getDrawable().clearColorFilter();
            } else {
                this.getDrawable().setColorFilter(this.disabledColor, PorterDuff.Mode.SRC_IN);
            }
        }

        this.invalidate();
        this.requestLayout();
    }

    public static int getPressedColor(MultiStateButton b) {
        return b.pressedColor;
    }
}
