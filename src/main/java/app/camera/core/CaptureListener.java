package app.camera.core;

/**
 * What a GLRenderer reports camera errors and the preview start to (see ErrorTask and
 * PreviewStartTask); the capture screen's CaptureFragment.
 */
public interface CaptureListener {
}
