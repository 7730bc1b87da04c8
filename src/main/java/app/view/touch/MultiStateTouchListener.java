package app.view.touch;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import live.fantag.fantagcapture.view.MultiStateButton;

/**
 * Tints a MultiStateButton's image with its pressed color while a finger is down. It never
 * consumes the event, so the button's own touch handling still performs the click.
 */
public class MultiStateTouchListener implements View.OnTouchListener {

    public final MultiStateButton button;

    public MultiStateTouchListener(MultiStateButton button) {
        this.button = button;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Drawable drawable = button.getDrawable();
        if (drawable != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    drawable.setColorFilter(MultiStateButton.getPressedColor(button), PorterDuff.Mode.SRC_IN);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    drawable.clearColorFilter();
                    break;
                default:
                    break;
            }
        }
        return false;
    }
}
