/*
 * Drives the capture screen under Robolectric with touches, clicks and idle time, and checks
 * camera state, zoom, control visibility, renderer recreation, audio toggling, back handling,
 * refusal of permission and mode switching. Each test opens a CaptureRun, either from the app's
 * card or from a Configuration, then reads the CaptureFragment's fields and acts on its views. The
 * shared run field lets tearDown close whichever run a test leaves open. Gestures are built by
 * hand as MotionEvents: pinch sends a two-pointer sequence and swipe a three-event upward drag.
 * zoom reads the result back from the camera's parameters.
 */
package live.fantag.fantagcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.camera.core.CameraController;
import app.camera.core.CaptureFragment;
import app.camera.core.FrameRenderer;
import app.camera.core.GLRenderer;

import com.braromex.svcapture.R;

import live.fantag.fantagcapture.camera.RenderSurfaceView;
import live.fantag.fantagcapture.config.Configuration;
import live.fantag.fantagcapture.view.MultiStateButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {

    /**
     * Holds the run now open. A test that opens a second run closes the first before reassigning
     * this field, so tearDown only has the last one to close.
     */
    private CaptureRun run;

    @Before
    public void setUp() {
        // Runs before every test. The mode test calls it again before its second launch, so each
        // launch starts from the same host setup.
        CaptureRun.host();
    }

    @After
    public void tearDown() {
        // Null when a test never launches, as in the permission test, or fails before its first
        // launch; closing is then skipped.
        if (run != null) {
            run.close();
        }
    }

    /**
     * Job 12: preview and start mode, zoom by slider and pinch, tap for the controls, mute, back;
     * the view also built in code, a new GL context, the front camera when the host asks for it.
     */
    @Test
    public void captureScreenWorks() {
        // Opening from the app's moment card starts the fragment in moment mode with recording on,
        // as the next asserts show.
        run = CaptureRun.fromApp(R.id.momentCard);
        CaptureFragment f = run.fragment;
        CameraController camera = CameraController.getInstance();
        assertEquals(CameraController.State.PREVIEW, camera.state);
        assertTrue(shadowOf(camera.camera).isPreviewing());
        assertTrue(f.isMomentMode && f.isRecording);
        assertEquals("Tap to create a MOMENT", f.hintText.getText().toString());
        assertEquals("(10 seconds)", f.durationText.getText().toString());

        // The slider's parent holds the controls, so its visibility stands for theirs.
        View controls = (View) f.zoomSlider.getParent();
        // A tap on the camera view shows the controls; idling 400 ms moves the main looper on
        // before visibility is read.
        CaptureRun.tap(f.cameraView, 300, 200);
        CaptureRun.idle(400);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // The slider's middle is half the camera's 30 zoom steps.
        CaptureRun.tap(f.zoomSlider, 10, f.zoomSlider.getHeight() / 2f);
        assertEquals(15, zoom());
        // No touch for 3 s, so the auto-hide runs out.
        CaptureRun.idle(3000);
        assertEquals(View.GONE, controls.getVisibility());
        // Shown, hidden and shown again within 3 s: they stay 3 s from the last show.
        CaptureRun.tap(f.cameraView, 300, 200);
        CaptureRun.idle(1000);
        CaptureRun.tap(f.cameraView, 300, 200);
        CaptureRun.idle(1000);
        // The tap at 0 ms showed the controls and the tap at 1000 ms hid them, so at 2000 ms they
        // are gone.
        assertEquals(View.GONE, controls.getVisibility());
        CaptureRun.tap(f.cameraView, 300, 200);
        CaptureRun.idle(1500);
        // This is 3500 ms after the first show and 1500 ms after the latest. A timer still running
        // from the first show would already have hidden them.
        assertEquals(View.VISIBLE, controls.getVisibility());
        CaptureRun.idle(2000);
        // At 3500 ms after the latest show, the controls are hidden.
        assertEquals(View.GONE, controls.getVisibility());
        // Built in code by a host, the view takes taps and the mute button has no image yet.
        RenderSurfaceView built = new RenderSurfaceView(run.activity);
        built.setControls(f.zoomSlider, new FrameLayout(run.activity));
        // There is no assertion here: these three calls pass if they throw nothing.
        CaptureRun.tap(built, 10, 10);
        new MultiStateButton(run.activity).toggle();

        // The finger spread grows from 100 to 200 px, which moves zoom one step up, from 15 to 16.
        pinch(f.cameraView, 100, 200);
        assertEquals(16, zoom());
        // The spread shrinks from 400 to 300 px, which moves zoom one step back down to 15.
        pinch(f.cameraView, 400, 300);
        assertEquals(15, zoom());
        // Pinch zoom also moves the slider, so the slider and the camera agree.
        assertEquals(15, f.zoomSlider.getProgress());

        // A new GL context (the app paused and resumed) gets a new preview renderer.
        GLRenderer renderer = f.cameraView.getRenderer();
        FrameRenderer preview = renderer.previewRenderer;
        // The GL arguments are null, and the calls run on the test thread rather than a GL thread.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        // Only identity is compared: the renderer must be a new object.
        assertNotSame(preview, renderer.previewRenderer);

        // Two clicks show the button toggles audio off and then on again, rather than only setting
        // one state.
        f.volumeButton.performClick();
        assertFalse(f.captureSession.audioEnabled);
        f.volumeButton.performClick();
        assertTrue(f.captureSession.audioEnabled);

        f.backButton.performClick();
        // Idle 0 runs the work already due, so the finish takes effect before it is checked.
        CaptureRun.idle(0);
        assertTrue(run.activity.isFinishing());
        // The back press is also logged under the FantagViewModel tag.
        assertTrue(ShadowLog.getLogsForTag("FantagViewModel").stream()
                .anyMatch(log -> log.msg.equals("Did Press Back Button")));

        // The next screen of a host that wants the front camera opens it.
        run.close();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera id 1 as front-facing after the first run is closed, before the second
        // launch.
        ShadowCamera.addCameraInfo(1, front);
        run = CaptureRun.launch(new Configuration.Builder().isBackFacing(false).build());
        // Id 1 is the only camera registered as front-facing here, so it shows the controller
        // followed isBackFacing(false).
        assertEquals(1, CameraController.getInstance().currentInfo.cameraId);
    }

    /** A permission request that was interrupted (no results) counts as refused: the screen closes. */
    @Test
    public void interruptedPermissionRequestClosesTheScreen() {
        // With the camera permission denied, setup creates no fragment before a permission result
        // arrives.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Set directly on the singleton, because this test does not go through CaptureRun.
        FantagCapture.instance.configuration = new Configuration.Builder().build();
        FantagCaptureActivity activity = Robolectric.buildActivity(FantagCaptureActivity.class).setup().get();
        assertNull(activity.cameraFragment);
        // Empty permission and result arrays model a request that was interrupted.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNull(activity.cameraFragment);
        assertTrue(activity.isFinishing());
    }

    /** Tabs and swipes switch modes, never during a capture; a mode not allowed is hidden and never entered. */
    @Test
    public void modesSwitchByTabAndSwipeButNotDuringCapture() {
        // Landscape start with a 60 s play action limit, which the screen shows as "( 1 minute )".
        run = CaptureRun.launch(new Configuration.Builder().startInLandscapeMode(true).playactionDuration(60).build());
        CaptureFragment f = run.fragment;
        assertTrue(f.isMomentMode);
        f.playActionButton.performClick();
        assertTrue(f.isPlayActionMode && !f.isMomentMode);
        assertEquals("Tap to start a PLAYACTION", f.hintText.getText().toString());
        assertEquals("( 1 minute )", f.durationText.getText().toString());
        // A swipe on the action layout takes the screen from play action back to moment mode.
        swipe(f.actionLayout);
        assertTrue(f.isMomentMode && !f.isPlayActionMode);

        // During a capture neither switches, and back is ignored.
        f.recordButton.performClick();
        f.playActionButton.performClick();
        swipe(f.actionLayout);
        assertTrue(f.isMomentMode);
        // A back press during capture must not finish the activity.
        run.activity.onBackPressed();
        assertFalse(run.activity.isFinishing());
        // Closed before host() and the next launch so the two runs don't overlap.
        run.close();

        CaptureRun.host();
        // With moments not allowed, a start mode of SVCMoment still opens in play action.
        run = CaptureRun.launch(new Configuration.Builder().startInLandscapeMode(true).allowMoment(false)
                .setStartInCameraCaptureMode(Configuration.CameraCaptureMode.SVCMoment).playactionDuration(90).build());
        f = run.fragment;
        assertTrue(f.isPlayActionMode);
        assertEquals(View.GONE, f.momentButton.getVisibility());
        // 90 s is shown in seconds, while 60 s above is shown as a minute.
        assertEquals("( 90 seconds )", f.durationText.getText().toString());
        // The swipe cannot enter the hidden moment mode.
        swipe(f.actionLayout);
        assertTrue(f.isPlayActionMode);
    }

    /**
     * Reads a fresh Camera.Parameters from the controller's camera, so it only works while a run
     * has the camera open.
     */
    private static int zoom() {
        Camera.Parameters params = CameraController.getInstance().camera.getParameters();
        return params.getZoom();
    }

    /** Two fingers down at distance `from`, then one move to distance `to`, then up. */
    private static void pinch(View view, float from, float to) {
        // All events share one down time and one event time; only the pointer positions change.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        // Pointer index 1 is shifted into the action so the event reports the second finger going
        // down.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from));
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, to));
        // The second finger lifts at the final spread, then the first lifts.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 200, 0));
    }

    /**
     * Pointer 0 sits at (200, 200) and pointer 1 at (200 + distance, 200), so distance is the
     * spread; for example, 100 puts the second finger at x = 300.
     */
    private static MotionEvent twoFingers(long t, int action, float distance) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].x = 200 + i * distance;
            coords[i].y = 200;
        }
        // After the coordinates come metaState 0, buttonState 0, xPrecision 1, yPrecision 1,
        // deviceId 0, edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A quick upward swipe over the view. */
    private static void swipe(View view) {
        // Moves from y = 300 to y = 100 over 40 ms, 200 px up at 5 px per ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 100, 0));
    }
}
