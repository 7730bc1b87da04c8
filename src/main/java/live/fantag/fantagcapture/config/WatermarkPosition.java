package live.fantag.fantagcapture.config;

/**
 * Integer codes for the watermark's position: four corners and the center, numbered 1 to 5.
 */
public class WatermarkPosition {

    public static final int TOP_LEFT = 1;
    public static final int TOP_RIGHT = 2;

    public static final int BOTTOM_LEFT = 3;
    public static final int BOTTOM_RIGHT = 4;

    public static final int CENTER = 5;
}
