/*
 * Describes a watermark image with its drawn size, position code and offset. The constructor
 * normalizes the size, replaces a null offset with zero offsets, and applies the opacity to the
 * bitmap once, so markImg already carries the requested transparency.
 */
package live.fantag.fantagcapture.config;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

public class Watermark {

    public Bitmap markImg;
    public int width, height, orientation;
    public Offset mOffset;

    /**
     * 水印
     *
     * @param mImg       bitmap
     * @param w          最终绘制的水印宽度
     * @param h          最终绘制的水印高度
     * @param orientation 水印图所在位置 ：左上角 1 右上角 2 左下角 3 右下角 4 中间 5
     * @param mOffset    水印右距和底距 默认0 0
     * @param alpha      透明度取值范围0-1
     */
    public Watermark(Bitmap mImg, int w, int h, int orientation, Offset mOffset, float alpha) {
        // A zero size becomes 200 and values over 1280 wide or 720 high are capped, so 0 by 900
        // ends as 200 by 720; orientation is stored unchecked.
        if (w == 0) {
            w = 200;
        }
        if (h == 0) {
            h = 200;
        }
        if (w > 1280) {
            w = 1280;
        }
        if (h > 720) {
            h = 720;
        }
        markImg = mImg;
        width = w;
        height = h;
        this.orientation = orientation;
        this.mOffset = mOffset;
        if (this.mOffset == null) {
            this.mOffset = new Offset(0, 0);
        }
        setWatermarkOpacity(alpha);
    }

    /**
     * An immutable bitmap is copied to a mutable ARGB_8888 one first, while a mutable bitmap is
     * changed in place. Drawing an alpha-only color in DST_IN mode scales each pixel by
     * opacity/255, so a fully opaque pixel ends with alpha 127 when opacity is 127.
     */
    private Bitmap adjustOpacity(Bitmap bitmap, int opacity) {
        Bitmap mutableBitmap = bitmap.isMutable()
                ? bitmap
                : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        int color = (opacity & 0xFF) << 24;
        canvas.drawColor(color, PorterDuff.Mode.DST_IN);
        return mutableBitmap;
    }

    private void setWatermarkOpacity(float alpha) {
        // Alpha in the 0 to 1 range maps to 0 to 255 by truncation, for example 0.5 gives 127.
        int a = (int) (alpha * 255);
        if (markImg == null) return;
        markImg = adjustOpacity(markImg, a);
    }


    public static class Offset {
        public int horizontal;
        public int vertical;

        public Offset(int horizontal, int vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
        }
    }
}
