/*
 * Starts the repeating preview request once a camera2 capture session has been configured, storing
 * both the session and the built request on the Camera2GLView. If a disconnect or error has
 * cleared the device by the time this runs, the session is ignored. onConfigureFailed does
 * nothing.
 */
package app.camera.core;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import live.fantag.fantagcapture.camera.Camera2GLView;

public class CaptureSessionCallback extends CameraCaptureSession.StateCallback {

    public final Camera2GLView glView;

    public CaptureSessionCallback(Camera2GLView glView) {
        this.glView = glView;
    }

    @Override
    public void onConfigured(CameraCaptureSession cameraCaptureSession) {
        if(Camera2GLView.getCameraDevice(glView) == null) {
            return;
        }
        // When the session is ready, we start displaying the preview.
        Camera2GLView.setCaptureSession(glView, cameraCaptureSession);
        try {
            // Auto focus should be continuous for camera preview.
            Camera2GLView.getPreviewRequestBuilder(glView).set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Finally, we start displaying the camera preview.
            Camera2GLView.setPreviewRequest(glView, Camera2GLView.getPreviewRequestBuilder(glView).build());
            // The request repeats on the view's background handler with no capture callback. A
            // CameraAccessException is only printed, and the preview then does not start.
            Camera2GLView.getCaptureSession(glView).setRepeatingRequest(Camera2GLView.getPreviewRequest(glView), null, Camera2GLView.getBackgroundHandler(glView));
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigureFailed(
            CameraCaptureSession cameraCaptureSession) {
    }

}
