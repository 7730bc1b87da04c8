package live.fantag.fantagcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;
import android.view.View;

import app.camera.core.CaptureFragment;
import app.camera.frame.HighlightMuxer;

import com.braromex.svcapture.R;

import java.io.File;

import live.fantag.fantagcapture.config.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayActionTest {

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

    /** Job 14: tap to record, pause to end, the prompt with its duration; keep uploads, discard deletes. */
    @Test
    public void playActionIsKeptOrDiscarded() throws Exception {
        run = CaptureRun.fromApp(R.id.playActionCard);
        CaptureFragment f = run.fragment;
        assertTrue(f.isPlayActionMode);
        assertFalse(f.isRecording);

        File kept = record(f);
        assertTrue(kept.getName().startsWith("recording_"));
        assertEquals(DateUtils.formatElapsedTime((f.playActionEndTime - f.playActionStartTime) / 1000),
                f.videoDurationText.getText().toString());
        f.getView().findViewById(R.id.keepPlayAction).performClick();
        assertEquals(View.GONE, f.playActionConfirmView.getVisibility());
        assertTrue(f.recordButton.isEnabled());
        assertTrue(run.uploadStarted(kept.getPath()));

        File discarded = record(f);
        assertTrue(discarded.exists());
        f.getView().findViewById(R.id.discardPlayAction).performClick();
        assertFalse(discarded.exists());
        assertEquals(View.GONE, f.playActionConfirmView.getVisibility());
    }

    /** One play action: tap, frames, pause; returns its file once the prompt shows. */
    private File record(CaptureFragment f) throws Exception {
        f.recordButton.performClick();
        assertTrue(f.isRecording);
        assertEquals(View.VISIBLE, f.pauseButton.getVisibility());
        // The app's limit: 120 s.
        assertEquals(120000, f.recordButton.pulseAnimator.getDuration());
        HighlightMuxer recorder = f.recorder;
        CaptureRun.frames(recorder, 10);
        f.pauseButton.performClick();
        assertTrue(CaptureRun.await(() -> f.playActionConfirmView.getVisibility() == View.VISIBLE));
        assertFalse(f.isRecording);
        // Both encoders have ended their streams: the file is complete.
        assertTrue(CaptureRun.await(() -> !recorder.isStarted()));
        return new File(f.currentPath);
    }

    /**
     * The time limit ends a play action as the pause button does. When the configuration always
     * records, the play action is a muxer of its own beside the running recording, which goes on.
     */
    @Test
    public void timeLimitEndsPlayActionBesideAlwaysRecording() throws Exception {
        run = CaptureRun.launch(new Configuration.Builder().startInLandscapeMode(true).alwaysRecord(true)
                .setStartInCameraCaptureMode(Configuration.CameraCaptureMode.SVCPlayAction).playactionDuration(10).build());
        CaptureFragment f = run.fragment;
        assertTrue(f.isPlayActionMode && f.isRecording);
        f.recordButton.performClick();
        assertEquals(10000, f.recordButton.pulseAnimator.getDuration());
        assertEquals(2, f.captureSession.observers.size());
        CaptureRun.frames(f.playActionRecorder, 10);
        // Robolectric runs a started animator to its end on the next idle: the limit is reached.
        CaptureRun.idle(0);

        assertTrue(CaptureRun.await(() -> f.playActionConfirmView.getVisibility() == View.VISIBLE));
        File clip = new File(f.currentPath);
        assertTrue(clip.getName().startsWith("playAction_") && clip.length() > 0);
        assertTrue(CaptureRun.await(() -> f.captureSession.observers.size() == 1));
        // The one left is the recording's, which stopRecording takes out.
        assertSame(f.recordingObserver, f.captureSession.observers.get(0));
        assertTrue(f.isRecording && f.captureSession.running);
        f.getView().findViewById(R.id.discardPlayAction).performClick();
        assertFalse(clip.exists());
    }
}
