package live.fantag.fantagcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.camera.core.CameraController;
import app.camera.core.CaptureFragment;

import com.braromex.svcapture.R;

import live.fantag.fantagcapture.config.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {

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

    /** Job 12: preview and start mode, zoom by slider and pinch, tap for the controls, mute, back. */
    @Test
    public void captureScreenWorks() {
        run = CaptureRun.fromApp(R.id.momentCard);
        CaptureFragment f = run.fragment;
        CameraController camera = CameraController.getInstance();
        assertEquals(CameraController.State.PREVIEW, camera.state);
        assertTrue(shadowOf(camera.camera).isPreviewing());
        assertTrue(f.isMomentMode && f.isRecording);
        assertEquals("Tap to create a MOMENT", f.hintText.getText().toString());
        assertEquals("(10 seconds)", f.durationText.getText().toString());

        View controls = (View) f.zoomSlider.getParent();
        CaptureRun.tap(f.cameraView, 300, 200);
        CaptureRun.idle(400);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // The slider's middle is half the camera's 30 zoom steps.
        CaptureRun.tap(f.zoomSlider, 10, f.zoomSlider.getHeight() / 2f);
        assertEquals(15, zoom());
        CaptureRun.idle(3000);
        assertEquals(View.GONE, controls.getVisibility());

        pinch(f.cameraView, 100, 200);
        assertEquals(16, zoom());
        pinch(f.cameraView, 400, 300);
        assertEquals(15, zoom());
        assertEquals(15, f.zoomSlider.getProgress());

        f.volumeButton.performClick();
        assertFalse(f.captureSession.audioEnabled);
        f.volumeButton.performClick();
        assertTrue(f.captureSession.audioEnabled);

        f.backButton.performClick();
        CaptureRun.idle(0);
        assertTrue(run.activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("FantagViewModel").stream()
                .anyMatch(log -> log.msg.equals("Did Press Back Button")));
    }

    /** Tabs and swipes switch modes, never during a capture; a mode not allowed is hidden and never entered. */
    @Test
    public void modesSwitchByTabAndSwipeButNotDuringCapture() {
        run = CaptureRun.launch(new Configuration.Builder().startInLandscapeMode(true).playactionDuration(60).build());
        CaptureFragment f = run.fragment;
        assertTrue(f.isMomentMode);
        f.playActionButton.performClick();
        assertTrue(f.isPlayActionMode && !f.isMomentMode);
        assertEquals("Tap to start a PLAYACTION", f.hintText.getText().toString());
        assertEquals("( 1 minute )", f.durationText.getText().toString());
        swipe(f.actionLayout);
        assertTrue(f.isMomentMode && !f.isPlayActionMode);

        // During a capture neither switches, and back is ignored.
        f.recordButton.performClick();
        f.playActionButton.performClick();
        swipe(f.actionLayout);
        assertTrue(f.isMomentMode);
        run.activity.onBackPressed();
        assertFalse(run.activity.isFinishing());
        run.close();

        CaptureRun.host();
        run = CaptureRun.launch(new Configuration.Builder().startInLandscapeMode(true).allowMoment(false)
                .setStartInCameraCaptureMode(Configuration.CameraCaptureMode.SVCMoment).playactionDuration(90).build());
        f = run.fragment;
        assertTrue(f.isPlayActionMode);
        assertEquals(View.GONE, f.momentButton.getVisibility());
        assertEquals("( 90 seconds )", f.durationText.getText().toString());
        swipe(f.actionLayout);
        assertTrue(f.isPlayActionMode);
    }

    private static int zoom() {
        Camera.Parameters params = CameraController.getInstance().camera.getParameters();
        return params.getZoom();
    }

    /** Two fingers down at distance `from`, then one move to distance `to`, then up. */
    private static void pinch(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from));
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, to));
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 200, 0));
    }

    private static MotionEvent twoFingers(long t, int action, float distance) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].x = 200 + i * distance;
            coords[i].y = 200;
        }
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A quick upward swipe over the view. */
    private static void swipe(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 100, 0));
    }
}
