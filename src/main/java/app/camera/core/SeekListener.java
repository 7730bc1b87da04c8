package app.camera.core;

import android.hardware.Camera;
import android.widget.SeekBar;

import live.fantag.fantagcapture.camera.RenderSurfaceView;

/**
 * Zoom slider of the preview: the progress is the camera's zoom index (the slider's max is
 * CameraController.getMaxZoom). Only user moves change the zoom; the pinch code moves the
 * slider itself.
 */
public class SeekListener implements SeekBar.OnSeekBarChangeListener {
    public final RenderSurfaceView view;

    public SeekListener(RenderSurfaceView view) {
        this.view = view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        CameraController cc = CameraController.getInstance();
        Camera camera = cc.camera;
        if (cc.state != CameraController.State.PREVIEW || camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (params.isZoomSupported()) {
            params.setZoom(Math.max(0, Math.min(progress, params.getMaxZoom())));
            camera.setParameters(params);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
