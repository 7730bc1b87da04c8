package app.camera.core;

import android.view.SurfaceHolder;

import live.fantag.fantagcapture.camera.RenderSurfaceView;

/**
 * Watches the preview's surface beside GLSurfaceView's own callback. When the surface goes (the
 * screen is left), the camera is closed so other apps can have it; GLRenderer.onSurfaceChanged
 * opens it again when a surface is back.
 */
public class SurfaceCallback implements SurfaceHolder.Callback {
    public final RenderSurfaceView view;

    public SurfaceCallback(RenderSurfaceView view) {
        this.view = view;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CameraController.getInstance().closeCamera();
    }
}
