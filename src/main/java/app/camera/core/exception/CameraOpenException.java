package app.camera.core.exception;

/**
 * The camera could not be opened, e.g. because another app holds it. The cause is the error
 * Camera.open threw.
 */
public class CameraOpenException extends Exception {

    public CameraOpenException(Throwable cause) {
        super(cause);
    }
}
