/*
 * Passes camera2 device state changes to a Camera2GLView through its static accessors. Each
 * callback first releases the view's open/close lock, so a thread waiting on it can continue. On
 * open, the device is stored and the preview starts; on disconnect or error, the device is closed
 * and the stored device is cleared.
 */
package app.camera.core;

import android.hardware.camera2.CameraDevice;

import live.fantag.fantagcapture.camera.Camera2GLView;

public class CameraDeviceCallback extends CameraDevice.StateCallback {
    public final Camera2GLView glView;

    public CameraDeviceCallback(Camera2GLView glView) {
        this.glView = glView;
    }

    @Override
    public void onOpened(CameraDevice cameraDevice) {
        // This method is called when the camera is opened.  We start camera preview here.
        Camera2GLView.getCameraOpenCloseLock(glView).release();
        Camera2GLView.setCameraDevice(glView, cameraDevice);
        Camera2GLView.startPreview(glView);
    }

    @Override
    public void onDisconnected(CameraDevice cameraDevice) {
        Camera2GLView.getCameraOpenCloseLock(glView).release();
        cameraDevice.close();
        Camera2GLView.setCameraDevice(glView, null);
    }

    @Override
    public void onError(CameraDevice cameraDevice, int error) {
        Camera2GLView.getCameraOpenCloseLock(glView).release();
        cameraDevice.close();
        Camera2GLView.setCameraDevice(glView, null);
    }
}
