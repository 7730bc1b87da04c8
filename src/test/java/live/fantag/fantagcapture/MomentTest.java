package live.fantag.fantagcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import app.camera.core.CaptureFragment;

import com.braromex.svcapture.R;

import java.io.File;

import live.fantag.fantagcapture.config.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MomentTest {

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

    /** Job 13: a tap, the lead-out, the last seconds saved as a highlight, the host told, the upload started. */
    @Test
    public void momentIsSavedReportedAndUploaded() throws Exception {
        run = CaptureRun.fromApp(R.id.momentCard);
        CaptureFragment f = run.fragment;
        CaptureRun.frames(f.recorder, 20);

        f.recordButton.performClick();
        assertFalse(f.recordButton.isEnabled());
        // The app's 10 s moment with a 3 s lead-out.
        assertEquals(3000, f.recordButton.pulseAnimator.getDuration());
        // A layout pass during the countdown leaves the ring where the countdown has it.
        View button = f.recordButton;
        button.requestLayout();
        button.measure(View.MeasureSpec.makeMeasureSpec(button.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(button.getHeight(), View.MeasureSpec.EXACTLY));
        button.layout(button.getLeft(), button.getTop(), button.getRight(), button.getBottom());
        assertEquals(0, f.recordButton.progressView.value);
        // Robolectric runs the countdown to its end on the next idle.
        CaptureRun.idle(0);

        File clip = new File(f.momentPath);
        assertTrue(clip.getName().startsWith("moment_"));
        assertTrue(clip.length() > 0);
        assertTrue(run.uploadStarted(f.momentPath));
        assertTrue(ShadowLog.getLogsForTag("FantagViewModel").stream()
                .anyMatch(log -> log.msg.equals("Did Create Moment at :" + f.momentPath)));
        assertTrue(f.recordButton.isEnabled());
    }

    /**
     * After each moment the recording's next highlight file is prepared (2 s later); one that
     * cannot be made reaches the host as an error.
     */
    @Test
    public void nextHighlightFileThatCannotBeMadeIsReported() throws Exception {
        run = CaptureRun.launch(new Configuration.Builder().startInLandscapeMode(true).build());
        CaptureFragment f = run.fragment;
        CaptureRun.frames(f.recorder, 10);
        f.recordButton.performClick();
        CaptureRun.idle(0);
        String name = new File(f.momentPath).getName();
        assertTrue(CaptureRun.await(() -> CaptureRun.heard.contains("created " + name + " SVCMoment")));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        CaptureRun.idle(2000);
        assertTrue(CaptureRun.await(() -> CaptureRun.heard.stream()
                .anyMatch(heard -> heard.startsWith("error 2 Can not create a highlight file"))));
    }
}
