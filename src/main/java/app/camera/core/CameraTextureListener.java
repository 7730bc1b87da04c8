/*
 * Starts the camera2 path once a TextureView surface exists. The texture is handed to the view,
 * each new frame is routed to the view's onFrameAvailable, and the camera is then opened at the
 * surface size. A size change only recomputes the view transform. Returning true from
 * onSurfaceTextureDestroyed lets the TextureView release the texture itself.
 */
package app.camera.core;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import live.fantag.fantagcapture.camera.Camera2GLView;

public class CameraTextureListener implements TextureView.SurfaceTextureListener {

    public final Camera2GLView glView;

    public CameraTextureListener(Camera2GLView glView) {
        this.glView = glView;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Camera2GLView.setPreviewTexture(glView, surfaceTexture);
        Camera2GLView.getPreviewTexture(glView).setOnFrameAvailableListener((st) -> {
            glView.onFrameAvailable(st);
        });
        Camera2GLView.openCamera(glView, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Camera2GLView.configureTransform(glView, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
