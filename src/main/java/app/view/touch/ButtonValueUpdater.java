package app.view.touch;

import android.animation.ValueAnimator;

import live.fantag.fantagcapture.view.FantagButton;

/**
 * Moves the record button's progress ring to each value (0 to 100) of its countdown animator.
 */
public class ButtonValueUpdater implements ValueAnimator.AnimatorUpdateListener {

    public final FantagButton button;

    public ButtonValueUpdater(FantagButton button) {
        this.button = button;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        FantagButton.getProgressView(button).setValue((Integer) animation.getAnimatedValue());
    }
}
