/*
 * Drives one legacy android.hardware.Camera through the INIT, OPENED and PREVIEW states, with the
 * shared instance reached through getInstance. applyConfig records the facing and focus choices
 * and clears the camera list. openCamera looks the cameras up, opens and configures the first one
 * and moves to OPENED. startPreview attaches previewTexture, which callers must set first, and
 * moves to PREVIEW; stopPreview and closeCamera step back down. The open, close and preview
 * methods synchronize on the instance.
 */
package app.camera.core;

import app.camera.core.exception.CameraOpenException;
import app.camera.core.exception.CameraStartException;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.util.List;

public class CameraController {
    public enum State {
        INIT,
        OPENED,
        PREVIEW
    }

    /**
     * Created on the first getInstance call, which synchronizes on the class so that only one
     * instance is made through it.
     */
    public static CameraController instance;
    public boolean autoFocus = false;
    public boolean backFacing = false;
    public CameraConfig config = CameraConfig.createDefault();
    public Camera camera;
    /**
     * openCamera sets OPENED, startPreview sets PREVIEW, stopPreview returns to OPENED and
     * closeCamera returns to INIT.
     */
    public State state = State.INIT;
    public SurfaceTexture previewTexture;

    public CameraInfo currentInfo;
    public List<CameraInfo> cameraInfos;

    public synchronized static CameraController getInstance() {
        if (instance == null) {
            instance = new CameraController();
        }
        return instance;
    }

    public float adjustZoom(boolean zoomin) {
        int zoomLevel = -1;
        // Returns -1 unless a preview is running on an opened camera.
        if (state != State.PREVIEW || camera == null || currentInfo == null) {
            return -1;
        }
        Camera.Parameters params = camera.getParameters();
        // Zoom moves one step and stays within 0..max. The result is a fraction, so zoom 15 of max
        // 30 returns 0.5; a camera without zoom (max 0) returns 0.
        if (zoomin)
            zoomLevel = Math.min(params.getZoom() + 1, params.getMaxZoom());
        else
            zoomLevel = Math.max(params.getZoom() - 1, 0);

        params.setZoom(zoomLevel);

        camera.setParameters(params);
        return params.getMaxZoom() == 0 ? 0 : (float) params.getZoom() / params.getMaxZoom();

    }

    public int getMaxZoom() {
        // Returns 99 when no camera is open or when reading the parameters throws.
        int zoom = 99;
        try {
            if (camera != null && camera.getParameters() != null)
                zoom = camera.getParameters().getMaxZoom();
        } catch (Exception e) {
            return zoom;
        }

        return zoom;
    }

    public void applyConfig(CameraConfig config) {
        // autoFocus is set for TOUCH mode, not AUTO, and backFacing for any facing other than
        // FRONT. These take effect only on the next open, which looks the cameras up again.
        this.autoFocus = config.focusMode != CameraConfig.FocusMode.AUTO;
        this.backFacing = config.facing != CameraConfig.Facing.FRONT;
        this.config = config;
        this.cameraInfos = null;
    }

    public synchronized Camera openCamera() throws CameraOpenException, CameraStartException {

        // The list is queried when empty (applyConfig empties it), using the current backFacing.
        // The first entry is always used.
        if (cameraInfos == null || cameraInfos.size() == 0)
            cameraInfos = DisplayUtils.findCameraInfos(backFacing);

        CameraInfo info = cameraInfos.get(0);

        // The open camera is reused only when it was opened for this same CameraInfo object,
        // compared by identity, so a list rebuilt after applyConfig reopens it unless the lookup
        // returns the same objects.
        if (camera != null && currentInfo == info) {
            return camera;
        }

        if (camera != null) {
            closeCamera();
        }

        try {
            // A RuntimeException from Camera.open becomes CameraOpenException, and a null return
            // becomes CameraStartException.
            camera = Camera.open(info.cameraId);
        } catch (RuntimeException ex) {
            throw new CameraOpenException(ex);
        }
        if (camera == null) {
            throw new CameraStartException();
        }

        try {
            // If configuration fails, the camera is released and the field is cleared so that a
            // later call opens it again; currentInfo and state are left as they were.
            DisplayUtils.configureCamera(camera, info, autoFocus, config);
        } catch (Exception ex) {
            ex.printStackTrace();
            camera.release();
            camera = null;
            throw new CameraStartException();
        }

        currentInfo = info;
        state = State.OPENED;
        return camera;
    }

    public synchronized void closeCamera() {
        // Stopping the preview first moves the state to OPENED, so the check below lets the camera
        // be released; in INIT the call does nothing.
        if (state == State.PREVIEW) {
            stopPreview();
        }
        if (state != State.OPENED) {
            return;
        }
        if (camera == null) {
            return;
        }
        camera.release();
        camera = null;
        currentInfo = null;
        state = State.INIT;
    }

    public synchronized void startPreview() {
        // Does nothing unless the state is OPENED with a camera and a preview texture set. If
        // attaching the texture or starting the preview throws, the camera is closed back to INIT.
        if (state != State.OPENED) {
            return;
        }
        if (camera == null) {
            return;
        }

        if (previewTexture == null) {
            return;
        }

        try {
            camera.setPreviewTexture(previewTexture);
            camera.startPreview();
            state = State.PREVIEW;
        } catch (Exception ex) {
            closeCamera();
            ex.printStackTrace();
        }
    }

    public synchronized void stopPreview() {
        if (state != State.PREVIEW) {
            return;
        }
        if (camera == null) {
            return;
        }

        // Clears any preview callback and switches any flash mode other than off to off before the
        // preview is stopped.
        camera.setPreviewCallback(null);
        Camera.Parameters params = camera.getParameters();

        if (params != null && params.getFlashMode() != null
                && (!params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF))) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        camera.setParameters(params);
        camera.stopPreview();
        state = State.OPENED;
    }
}
