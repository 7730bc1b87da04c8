package app.camera.core.exception;

/**
 * The camera permission has not been granted.
 */
public class PermissionException extends Exception {

    public PermissionException(String message) {
        super(message);
    }
}
