/*
 * Waits for a layout pass in which the action layout has a nonzero width, unregisters itself from
 * that view's tree observer, and hands the watermark with that width to the camera view.
 */
package app.camera.core;

import android.view.View;
import android.view.ViewTreeObserver;

import live.fantag.fantagcapture.camera.RenderSurfaceView;
import live.fantag.fantagcapture.config.Watermark;

/**
 * Places the watermark beside the action layout once that layout has a width, then stops
 * listening.
 */
public class WatermarkLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final CaptureFragment fragment;
    public final Watermark watermark;

    public WatermarkLayoutListener(CaptureFragment fragment, Watermark watermark) {
        this.fragment = fragment;
        this.watermark = watermark;
    }

    @Override
    public void onGlobalLayout() {
        View actionLayout = CaptureFragment.getActionLayout(fragment);
        int width = actionLayout.getWidth();
        // Before the first layout the width is 0, so the listener stays registered and tries again
        // on the next pass.
        if (width > 0) {
            actionLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            RenderSurfaceView cameraView = CaptureFragment.getCameraView(fragment);
            // Listening has already ended here, so with no camera view the watermark is not
            // placed.
            if (cameraView != null) {
                cameraView.setWatermark(watermark, width);
            }
        }
    }
}
