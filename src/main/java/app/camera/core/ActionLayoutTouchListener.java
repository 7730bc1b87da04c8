package app.camera.core;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import live.fantag.fantagcapture.config.Configuration;

/**
 * A swipe on the action layout switches to the other capture mode (the layouts of the two modes
 * swap the mode labels above the record button). Ignored during a capture (record button
 * disabled) and when the configuration does not allow the other mode.
 */
public class ActionLayoutTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    public final CaptureFragment fragment;
    public final GestureDetector detector;
    public final int touchSlop;

    public ActionLayoutTouchListener(CaptureFragment fragment, Context context) {
        this.fragment = fragment;
        this.detector = new GestureDetector(context, this);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    /**
     * Claims the gesture, so that its fling reaches this listener.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || !CaptureFragment.getRecordButton(fragment).isEnabled()) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        if (Math.max(Math.abs(dx), Math.abs(dy)) <= touchSlop) {
            return false;
        }
        Configuration config = fragment.configuration;
        if (fragment.isMomentMode) {
            if (!config.isAllowPlayAction()) {
                return false;
            }
            CaptureFragment.enterPlayActionMode(fragment);
        } else {
            if (!config.isAllowMoment()) {
                return false;
            }
            CaptureFragment.enterMomentMode(fragment);
        }
        return true;
    }
}
