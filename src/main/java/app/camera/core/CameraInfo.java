/*
 * Carries a camera id, frame size and mirroring flag; the constructor stores only the id.
 */
package app.camera.core;

public class CameraInfo {
    public int cameraId;
    public int width;
    public int height;
    public boolean mirrored;

    public CameraInfo(int cameraId, int orientation) {
        this.cameraId = cameraId;
    }
}
