package app.camera.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ring buffer that holds the last seconds of a recording, and the highlight cut from it. */
@RunWith(RobolectricTestRunner.class)
public class HighlightMuxerTest {

    private static final int KEY = MediaCodec.BUFFER_FLAG_KEY_FRAME;
    private HighlightMuxer muxer;

    @Before
    public void setUp() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        muxer = new HighlightMuxer(".mp4", new File(dir, "recording.mp4").getPath());
        muxer.videoTrack = 0;
        muxer.audioTrack = 1;
        muxer.trackFormats.add(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480));
        muxer.trackFormats.add(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1));
        muxer.highlightPath = new File(dir, "moment.mp4").getPath();
    }

    @After
    public void tearDown() {
        muxer.muxer.release();
    }

    /** A ring of `bytes` bytes and `slots` entries, as prepare() sizes it. */
    private void ring(int bytes, int slots) {
        muxer.dataBuffer = new byte[bytes];
        muxer.packetBuffer = ByteBuffer.wrap(muxer.dataBuffer);
        muxer.flags = new int[slots];
        muxer.timestamps = new long[slots];
        muxer.offsets = new int[slots];
        muxer.sizes = new int[slots];
        muxer.types = new int[slots];
        muxer.startIndex = muxer.endIndex = 0;
    }

    /** A packet of `size` bytes all set to `id`. */
    private void add(int id, int size, int flags, long timeUs, int track) {
        byte[] data = new byte[size];
        java.util.Arrays.fill(data, (byte) id);
        muxer.enqueue(ByteBuffer.wrap(data), flags, timeUs, track);
    }

    private byte[] read(int index) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer buffer = muxer.readSample(index, info);
        byte[] data = new byte[info.size];
        buffer.position(info.offset);
        buffer.get(data);
        return data;
    }

    @Test
    public void ringWrapsAndDropsOldestEntries() {
        ring(100, 8);
        add(1, 30, KEY, 0, 0);
        add(2, 30, 0, 1, 0);
        add(3, 30, 0, 2, 0);
        // 30 more bytes fit only once the oldest packet is dropped; they wrap round the end.
        add(4, 30, 0, 3, 0);
        assertEquals(1, muxer.startIndex);
        assertEquals(93, muxer.offsets[3]);
        byte[] wrapped = new byte[30];
        java.util.Arrays.fill(wrapped, (byte) 4);
        assertArrayEquals(wrapped, read(3));
        assertEquals(2, read(1)[0]);

        // Out of entries (one always stays free): the oldest go, however small the packets.
        ring(1000, 4);
        for (int i = 1; i <= 5; i++) {
            add(i, 10, 0, i, 1);
        }
        assertEquals(3, (muxer.endIndex - muxer.startIndex + 4) % 4);
        assertEquals(3, read(muxer.startIndex)[0]);

        assertThrows(RuntimeException.class, () -> add(9, 1001, KEY, 9, 0));
    }

    @Test
    public void keyFrameSearchSkipsAudioAndDeltaFrames() {
        ring(1000, 16);
        assertEquals(-1, muxer.findKeyFrame());
        add(1, 10, KEY, 0, 1);
        add(2, 10, 0, 1, 0);
        assertEquals(-1, muxer.findKeyFrame());
        add(3, 10, KEY, 2, 0);
        add(4, 10, KEY, 3, 0);
        assertEquals(2, muxer.findKeyFrame());
    }

    /**
     * A clip of maxDurationSec before the newest sample, opened on the last key frame before its
     * start: video each second (key frames at 0, 4 and 8 s) with audio between.
     */
    @Test
    public void highlightOpensOnKeyFrameAndKeepsMaxDuration() throws Exception {
        ring(10000, 64);
        muxer.setMaxDurationSec(5);
        for (int s = 0; s <= 12; s++) {
            add(s, 10, s % 4 == 0 ? KEY : 0, s * 1000000L, 0);
            add(100 + s, 5, KEY, s * 1000000L + 500000, 1);
        }
        long clipUs = muxer.saveHighlight();

        // Newest at 12.5 s: the start 7.5 s goes back to the key frame at 4 s; video stops past 9 s.
        assertEquals(6000000L, clipUs);
        byte[] file = Files.readAllBytes(new File(muxer.outputPath).toPath().resolveSibling("moment.mp4"));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < file.length; ) {
            int id = file[i];
            ids.append(id).append(' ');
            i += id >= 100 ? 5 : 10;
        }
        assertEquals("4 104 5 105 6 106 7 107 8 108 9 109 ", ids.toString());
        // The path is used up; prepareOutput makes the next one.
        assertNull(muxer.highlightPath);

        // Without a key frame nothing is saved and the path stays for the next save.
        File next = new File(muxer.outputPath).toPath().resolveSibling("next.mp4").toFile();
        muxer.highlightPath = next.getPath();
        ring(1000, 16);
        add(1, 10, 0, 0, 0);
        assertEquals(0, muxer.saveHighlight());
        assertFalse(next.exists());
        assertEquals(next.getPath(), muxer.highlightPath);
    }
}
