package app.camera.core;

import live.fantag.fantagcapture.view.FantagButton;

/**
 * Ends a play action when its time limit runs out, as the pause button does.
 */
public class PlayActionTimerListener implements FantagButton.FinishListener {

    public final CaptureFragment fragment;

    public PlayActionTimerListener(CaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFinished() {
        CaptureFragment.finishRecording(fragment);
    }
}
