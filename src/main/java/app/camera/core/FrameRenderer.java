package app.camera.core;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import app.camera.core.gl.OffscreenRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import live.fantag.fantagcapture.config.Watermark;
import live.fantag.fantagcapture.config.WatermarkPosition;

import static android.opengl.GLES20.*;

/**
 * Draws a camera frame held in a 2D texture (the offscreen pass's color texture) over the whole
 * surface, then the watermark image over it. GLRenderer's instance draws onto the view and crops
 * the frame to the view's aspect ratio; each encoder's RenderThread has one drawing into the
 * encoder's input surface, which has the frame's size. The constructor and draw() need the GL
 * context current. The watermark setters may be called from any thread: the watermark texture is
 * made, or dropped, on the next draw.
 */
public class FrameRenderer {

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /** Full-surface triangle strip: x, y, then s, t (a framebuffer texture starts at the bottom). */
    private static final float[] FRAME_VERTICES = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    private static final float[] IDENTITY = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    public final int textureId;
    /** True: the frame covers the surface keeping its aspect ratio, the overflow is cut off. */
    public final boolean cropToView;
    public int program = -1;
    public int viewWidth, viewHeight;
    public int frameWidth, frameHeight;
    public final float[] mvpMatrix = new float[16];

    /**
     * Extra margin in surface pixels for the right-hand corners, keeping the watermark clear of
     * the capture screen's action layout, whose width setWatermarkPosition receives.
     */
    public int markRightMargin;
    public Watermark watermark;
    public Bitmap markImage;
    /** Texture of markImage; -1 makes the next draw upload markImage again. */
    public int markTextureId = -1;
    public volatile boolean markDirty;
    private int uploadedMark = -1;

    private final int positionHandle;
    private final int texCoordHandle;
    private final int mvpMatrixHandle;
    private final FloatBuffer frameVertices = floatBuffer(FRAME_VERTICES.length);
    public final FloatBuffer markVertices = floatBuffer(FRAME_VERTICES.length);

    /**
     * @param textureId the 2D texture holding the frame
     * @param cropToView true for the preview view, false for surfaces of the frame's own size
     */
    public FrameRenderer(int textureId, boolean cropToView) {
        this.textureId = textureId;
        this.cropToView = cropToView;
        program = OffscreenRenderer.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionHandle = glGetAttribLocation(program, "aPosition");
        texCoordHandle = glGetAttribLocation(program, "aTextureCoord");
        mvpMatrixHandle = glGetUniformLocation(program, "uMVPMatrix");
        glUseProgram(program);
        glUniform1i(glGetUniformLocation(program, "sTexture"), 0);
        frameVertices.put(FRAME_VERTICES).position(0);
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    private static FloatBuffer floatBuffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /** Size of the surface drawn into. */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        updateMatrix();
    }

    /** Same as setViewSize: an encoder's surface. */
    public void setViewport(int width, int height) {
        setViewSize(width, height);
    }

    /** Size of the frame in the texture. */
    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
        updateMatrix();
    }

    /** Same as setFrameSize. */
    public void setSize(int width, int height) {
        setFrameSize(width, height);
    }

    private void updateMatrix() {
        Matrix.setIdentityM(mvpMatrix, 0);
        if (cropToView && frameWidth > 0 && frameHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            float frameAspect = (float) frameWidth / frameHeight;
            float viewAspect = (float) viewWidth / viewHeight;
            // The quad grows past the surface along the frame's longer side.
            if (frameAspect > viewAspect) {
                Matrix.scaleM(mvpMatrix, 0, frameAspect / viewAspect, 1f, 1f);
            } else {
                Matrix.scaleM(mvpMatrix, 0, 1f, viewAspect / frameAspect, 1f);
            }
        }
    }

    /** @param position the action layout's width in surface pixels, kept as markRightMargin */
    public void setWatermarkPosition(int position) {
        markRightMargin = position;
    }

    public void setWatermark(Watermark watermark) {
        this.watermark = watermark;
        markImage = watermark.markImg;
        markTextureId = -1;
        updateWatermark();
    }

    /** The next draw uploads markImage when markTextureId is -1, and drops the old texture. */
    public void updateWatermark() {
        markDirty = true;
    }

    /** Drops the watermark; its texture is deleted by the next draw, on the GL thread. */
    public void release() {
        watermark = null;
        markImage = null;
        markTextureId = -1;
        markDirty = true;
    }

    public void draw() {
        glViewport(0, 0, viewWidth, viewHeight);
        glUseProgram(program);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        drawQuad(frameVertices, mvpMatrix);

        if (markDirty) {
            loadMark();
        }
        Watermark mark = watermark;
        if (mark != null && markTextureId != -1) {
            placeMark(mark);
            // Bitmap pixels are premultiplied by their alpha.
            glEnable(GL_BLEND);
            glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            glBindTexture(GL_TEXTURE_2D, markTextureId);
            drawQuad(markVertices, IDENTITY);
            glDisable(GL_BLEND);
        }
        glBindTexture(GL_TEXTURE_2D, 0);
    }

    private void drawQuad(FloatBuffer vertices, float[] matrix) {
        vertices.position(0);
        glVertexAttribPointer(positionHandle, 2, GL_FLOAT, false, 16, vertices);
        glEnableVertexAttribArray(positionHandle);
        vertices.position(2);
        glVertexAttribPointer(texCoordHandle, 2, GL_FLOAT, false, 16, vertices);
        glEnableVertexAttribArray(texCoordHandle);
        glUniformMatrix4fv(mvpMatrixHandle, 1, false, matrix, 0);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    private void loadMark() {
        markDirty = false;
        if (uploadedMark != -1 && uploadedMark != markTextureId) {
            glDeleteTextures(1, new int[]{uploadedMark}, 0);
            uploadedMark = -1;
        }
        Bitmap image = markImage;
        if (markTextureId != -1 || image == null || image.isRecycled()) {
            return;
        }
        Bitmap rgba = image.getConfig() == Bitmap.Config.ARGB_8888 ? image : image.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer pixels = ByteBuffer.allocateDirect(rgba.getByteCount()).order(ByteOrder.nativeOrder());
        rgba.copyPixelsToBuffer(pixels);
        pixels.position(0);
        int[] texture = new int[1];
        glGenTextures(1, texture, 0);
        glBindTexture(GL_TEXTURE_2D, texture[0]);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, rgba.getWidth(), rgba.getHeight(), 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        markTextureId = texture[0];
        uploadedMark = texture[0];
    }

    /**
     * Puts the watermark quad at its corner (WatermarkPosition codes in Watermark.orientation),
     * mOffset away from the edges, in the watermark's width and height in pixels. The right-hand
     * corners also keep markRightMargin (the action layout's width) clear.
     */
    private void placeMark(Watermark mark) {
        int w = mark.width;
        int h = mark.height;
        int marginX = mark.mOffset.horizontal;
        int marginY = mark.mOffset.vertical;
        // x from the left edge, y from the top edge
        int x = (viewWidth - w) / 2;
        int y = (viewHeight - h) / 2;
        switch (mark.orientation) {
            case WatermarkPosition.TOP_LEFT:
                x = marginX;
                y = marginY;
                break;
            case WatermarkPosition.TOP_RIGHT:
                x = viewWidth - w - marginX - markRightMargin;
                y = marginY;
                break;
            case WatermarkPosition.BOTTOM_LEFT:
                x = marginX;
                y = viewHeight - h - marginY;
                break;
            case WatermarkPosition.BOTTOM_RIGHT:
                x = viewWidth - w - marginX - markRightMargin;
                y = viewHeight - h - marginY;
                break;
            default:
                break;
        }
        float left = 2f * x / viewWidth - 1f;
        float right = 2f * (x + w) / viewWidth - 1f;
        float top = 1f - 2f * y / viewHeight;
        float bottom = 1f - 2f * (y + h) / viewHeight;
        // A bitmap's first row is uploaded at t = 0, so t = 0 goes at the top. drawQuad left the
        // buffer at the texture coordinates: the quad is written from the start again.
        markVertices.position(0);
        markVertices.put(new float[]{
                left, bottom, 0f, 1f,
                right, bottom, 1f, 1f,
                left, top, 0f, 0f,
                right, top, 1f, 0f,
        }).position(0);
    }
}
