/*
 * Robolectric tests of the tag step that follows a recorded moment. Each test launches a capture
 * run through CaptureRun with two tag groups, feeds the recorder ten frames and taps record, so
 * the clip waits in the tag view while the record button is disabled. One test selects tags, posts
 * them and checks the clip's metadata and upload; the other checks what Cancel deletes, what it
 * keeps and that the host is told. setUp calls CaptureRun.host before each test, and tearDown
 * closes whichever run the test opened last.
 */
package app.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.LargeTagButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import live.fantag.fantagcapture.CaptureRun;
import live.fantag.fantagcapture.R;
import live.fantag.fantagcapture.config.Configuration;
import live.fantag.fantagcapture.tag.TagButton;
import live.fantag.fantagcapture.tag.TagGroup;
import live.fantag.fantagcapture.view.HighlightsTagView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureTagsTest {

    /**
     * The run opened last; the cancel test reassigns it on each pass through its loop, so tearDown
     * closes only the final one.
     */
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

    /**
     * Large tags come first, then small ones: group("team", 3, "goal", "save") gives teamL0,
     * teamL1 and teamL2 titled "team large 0" to "team large 2", then goal and save, each titled
     * by its own id.
     */
    private static TagGroup group(String name, int large, String... small) {
        List<TagGroup.Tag> tags = new ArrayList<>();
        for (int i = 0; i < large; i++) {
            tags.add(new TagGroup.Tag(name + "L" + i, name + " large " + i, null, TagGroup.LARGE));
        }
        for (String tag : small) {
            tags.add(new TagGroup.Tag(tag, tag, null, TagGroup.SMALL));
        }
        return new TagGroup(name, name, tags);
    }

    /** A moment with tags configured: its clip waits in the tag view until posted. */
    private CaptureFragment moment(boolean saveToPhotos) throws Exception {
        run = CaptureRun.launch(new Configuration.Builder().startInLandscapeMode(true).saveHighlightsToPhotos(saveToPhotos)
                .tags(Arrays.asList(group("team", 3, "goal", "save"), group("play", 1, "p1", "p2", "p3", "p4", "p5"))).build());
        CaptureFragment f = run.fragment;
        CaptureRun.frames(f.recorder, 10);
        f.recordButton.performClick();
        CaptureRun.idle(100);
        assertEquals(View.VISIBLE, f.tagView.getVisibility());
        assertFalse(f.recordButton.isEnabled());
        return f;
    }

    /** Job 15: two large and six small buttons in group order; taps select and unselect; post attaches and uploads. */
    @Test
    public void postedTagsGoWithTheClipToUpload() throws Exception {
        CaptureFragment f = moment(true);
        HighlightsTagView view = f.tagView;
        // The configuration holds four large and seven small tags, but only the first two large
        // and first six small appear in group order, so "team large 2", "play large 0" and "p5"
        // are left out.
        assertEquals(Arrays.asList("team large 0", "team large 1"), titles(view.largeButtonContainer));
        assertEquals(Arrays.asList("goal", "save", "p1", "p2", "p3", "p4"), titles(view.smallButtonList));

        // Child 1 is teamL1 and small 0 is goal; small 2 (p1) is tapped twice, which selects it
        // and then unselects it.
        view.largeButtonContainer.getChildAt(1).performClick();
        small(view, 0).performClick();
        small(view, 2).performClick();
        small(view, 2).performClick();
        assertTrue(small(view, 0).isSelected() && !small(view, 2).isSelected());

        view.findViewById(R.id.postHighlight).performClick();
        // clipInfos is keyed by the clip's file name, not its full path.
        String key = new File(f.momentPath).getName();
        Map<String, ArrayList<String>> metadata = f.clipInfos.get(key).metadata;
        // Only the selected tags remain, grouped under "team"; since p1 ended unselected, no
        // "play" key is present.
        assertEquals(Collections.singletonMap("team", Arrays.asList("teamL1", "goal")), metadata);
        assertEquals(View.GONE, f.tagView.getVisibility());
        assertTrue(f.recordButton.isEnabled());
        assertTrue(run.uploadStarted(f.momentPath));
    }

    /**
     * Cancel drops the clip being tagged, the host hears it: the file is deleted unless highlights
     * are saved to photos; after a posted moment, a play action's Cancel keeps the moment's file.
     */
    @Test
    public void cancelDeletesTheClipUnlessSavedToPhotos() throws Exception {
        // Runs once keeping the file (saving to photos) and once deleting it, then closes and
        // re-hosts so the next pass starts fresh.
        for (boolean saveToPhotos : new boolean[]{true, false}) {
            CaptureFragment f = moment(saveToPhotos);
            File clip = new File(f.momentPath);
            assertTrue(clip.exists());
            f.tagView.findViewById(R.id.cancelUpload).performClick();
            assertEquals(saveToPhotos, clip.exists());
            assertEquals(View.GONE, f.tagView.getVisibility());
            assertTrue(f.recordButton.isEnabled());
            // Letting queued work run first means an empty status map shows that no upload was
            // started.
            CaptureRun.idle(0);
            assertTrue(f.uploader.statuses.isEmpty());
            assertTrue(CaptureRun.heard.contains("cancel"));
            run.close();
            CaptureRun.host();
        }
        // A posted moment followed by a paused play action: cancelling the play action must delete
        // only currentPath, not momentPath.
        CaptureFragment f = moment(false);
        f.tagView.findViewById(R.id.postHighlight).performClick();
        File moment = new File(f.momentPath);
        f.playActionButton.performClick();
        f.recordButton.performClick();
        CaptureRun.frames(f.recorder, 10);
        f.pauseButton.performClick();
        assertTrue(CaptureRun.await(() -> f.tagView.getVisibility() == View.VISIBLE));
        File playAction = new File(f.currentPath);
        f.tagView.findViewById(R.id.cancelUpload).performClick();
        assertTrue(moment.exists());
        assertFalse(playAction.exists());
    }

    private static View small(HighlightsTagView view, int position) {
        // The view holder exists only for a laid-out position; otherwise the call returns null and
        // this line throws.
        return view.smallButtonList.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(ViewGroup group) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            titles.add(child instanceof LargeTagButton ? ((LargeTagButton) child).text : ((TagButton) child).label.getText().toString());
        }
        return titles;
    }
}
