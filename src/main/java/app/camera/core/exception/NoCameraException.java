package app.camera.core.exception;

/**
 * The device has no camera.
 */
public class NoCameraException extends Exception {

    public NoCameraException(String message) {
        super(message);
    }
}
