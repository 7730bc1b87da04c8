package app.view.touch;

import android.view.animation.Animation;

import live.fantag.fantagcapture.view.FantagButton;

/**
 * Follows the record button's spin animation: the button is running while the image turns, and
 * the end (a cancel of the endless spin) tells the finish listener, if there is one.
 */
public class ButtonAnimationListener implements Animation.AnimationListener {

    public final FantagButton button;
    public final FantagButton.FinishListener listener;

    public ButtonAnimationListener(FantagButton button, FantagButton.FinishListener listener) {
        this.button = button;
        this.listener = listener;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        FantagButton.setRunning(button, true);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        FantagButton.setRunning(button, false);
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
