package app.view.touch;

import android.animation.Animator;

import live.fantag.fantagcapture.view.FantagButton;

/**
 * Follows the record button's countdown animator: the button is running from start to end, its
 * ring starts empty, and the end redraws the button's round background in its color and tells the
 * finish listener.
 */
public class ButtonAnimatorListener implements Animator.AnimatorListener {

    public final FantagButton button;
    public final FantagButton.FinishListener listener;

    public ButtonAnimatorListener(FantagButton button, FantagButton.FinishListener listener) {
        this.button = button;
        this.listener = listener;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        FantagButton.setRunning(button, true);
        FantagButton.getProgressView(button).setValue(0);
    }

    /**
     * Also reached after a cancel, which is why FantagButton.stop removes the listeners first.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        FantagButton.setRunning(button, false);
        FantagButton.setShape(button, FantagButton.getColor(button));
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        FantagButton.setRunning(button, false);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
