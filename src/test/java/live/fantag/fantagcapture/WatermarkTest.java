package live.fantag.fantagcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.camera.core.CaptureFragment;
import app.camera.core.FrameRenderer;
import app.camera.core.GLRenderer;
import app.camera.frame.VideoEncoder;

import com.braromex.svcapture.R;

import live.fantag.fantagcapture.config.Watermark;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {

    private CaptureRun run;

    @Before
    public void setUp() {
        CaptureRun.host();
    }

    @After
    public void tearDown() {
        if (run != null) {
            run.close();
        }
    }

    /** Job 18: the app's watermark goes over preview and recording beside the action layout; clear and set again. */
    @Test
    public void appWatermarkIsDrawnClearedAndSetAgain() {
        run = CaptureRun.fromApp(R.id.momentCard);
        CaptureFragment f = run.fragment;
        Watermark watermark = FantagCapture.instance.getWatermark();
        assertNotNull(watermark.markImg);
        assertEquals(260, watermark.width);

        GLRenderer renderer = f.cameraView.getRenderer();
        FrameRenderer preview = renderer.previewRenderer;
        int width = f.actionLayout.getWidth();
        assertNotEquals(0, width);
        assertSame(watermark, preview.watermark);
        assertEquals(width, preview.markRightMargin);
        assertSame(watermark, ((VideoEncoder) f.recorder.videoEncoder).renderer.watermark);
        // A frame as the GL thread draws it: the watermark's texture is made.
        renderer.onDrawFrame(null);
        assertNotEquals(-1, preview.markTextureId);
        // Bottom left: its offset (30) from the left edge; only right-hand corners keep clear of the action layout.
        assertEquals(2f * 30 / preview.viewWidth - 1f, preview.markVertices.get(0), 1e-5f);

        FantagCapture.instance.clearWaterMark();
        renderer.onDrawFrame(null);
        assertNull(preview.watermark);
        assertEquals(-1, preview.markTextureId);
        // It stays removed when the surface changes, as on a resume.
        renderer.onSurfaceChanged(null, 1280, 720);
        assertNull(preview.watermark);

        FantagCapture.instance.setWatermark(watermark);
        renderer.onDrawFrame(null);
        assertSame(watermark, preview.watermark);
        assertEquals(width, preview.markRightMargin);
        assertNotEquals(-1, preview.markTextureId);
    }
}
