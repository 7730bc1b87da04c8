package app.camera.core.exception;

/**
 * An opened camera could not be set up or started.
 */
public class CameraStartException extends Exception {

    public CameraStartException() {
        super();
    }

    public CameraStartException(Throwable cause) {
        super(cause);
    }
}
