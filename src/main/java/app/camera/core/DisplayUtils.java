package app.camera.core;

/**
 * Static helpers of the capture library: display units and camera set-up, and the capture
 * service calls.
 */
public class DisplayUtils {

    // ---- display and camera ----

    // ---- capture service ----
}
