/*
 * Holds one immutable set of camera settings (frame size, frame rate, facing, orientation and
 * focus mode) copied from a mutable Builder whose public fields start at 1280x720, 30 fps, front
 * facing, portrait and AUTO focus. Callers set the Builder's fields and pass it to the
 * constructor; createDefault does this with no changes.
 */
package app.camera.core;

final public class CameraConfig {
    public static final Facing DEFAULT_FACING = Facing.FRONT;
    public static final Orientation DEFAULT_ORIENTATION = Orientation.PORTRAIT;
    public static final FocusMode DEFAULT_FOCUS = FocusMode.AUTO;

    final public int width;
    final public int height;
    final public Facing facing;
    final public Orientation orientation;
    final public FocusMode focusMode;
    final public int fps;

    /**
     * Copies the Builder's fields; createDefault uses a Builder left at its defaults.
     */
    public CameraConfig(Builder builder) {
        this.width = builder.width;
        this.height = builder.height;
        this.facing = builder.facing;
        this.fps = builder.fps;
        this.orientation = builder.orientation;
        this.focusMode = builder.focusMode;
    }

    public enum Facing {
        FRONT, BACK
    }

    public enum Orientation {
        LANDSCAPE, PORTRAIT
    }

    public enum FocusMode {
        AUTO, TOUCH
    }

    static public CameraConfig createDefault() {
        return new CameraConfig(new CameraConfig.Builder());
    }

    /**
     * The fields are public and mutable, and the constructor copies them one by one, so changing a
     * Builder afterwards does not alter a config already built from it.
     */
    static public class Builder {
        public int width = 1280;
        public int height = 720;
        public int fps = 30;
        public Facing facing = DEFAULT_FACING;
        public Orientation orientation = DEFAULT_ORIENTATION;
        public FocusMode focusMode = DEFAULT_FOCUS;

        public Builder() {}
    }
}
