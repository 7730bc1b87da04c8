/*
 * Records encoded audio and video samples into a main MP4 file through one MediaMuxer, and keeps a
 * rolling copy of the newest samples in a circular byte buffer from which saveHighlight cuts a
 * separate clip. Tracks must be added with addTrack before the main muxer starts. prepare must run
 * after both encoders are set, because it sizes the ring from their bitrates. writeSample feeds
 * the main file and the ring, enqueue evicts the oldest samples to make room, and saveHighlight
 * walks the ring from a key frame to write about the last maxDurationSec seconds. startIndex,
 * endIndex and the parallel per-sample arrays are state shared by all of these methods.
 */
package app.camera.frame;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import live.fantag.fantagcapture.FantagCapture;
import live.fantag.fantagcapture.camera.CameraException;
import live.fantag.fantagcapture.config.Configuration;
import live.fantag.fantagcapture.util.FileUtils;
import app.camera.util.EventPublisher;

public class HighlightMuxer {

    /**
     * Passed to HighlightFileErrorTask when prepareOutput gets an empty highlight path.
     */
    public TimeListener listener;


    /**
     * Does nothing until startSession has set started; after that each sample goes to the main
     * file and is also copied into the ring, tagged with its track. Samples of any other track
     * reach only the main file.
     */
    public synchronized void writeSample(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        boolean isStarted = started;
        if (isStarted) {
            muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
            if (trackIndex == videoTrack) {
                enqueue(byteBuf, bufferInfo.flags, bufferInfo.presentationTimeUs, videoTrack);
            } else if (trackIndex == audioTrack) {
                enqueue(byteBuf, bufferInfo.flags, bufferInfo.presentationTimeUs, audioTrack);
            }
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public void setEnabled(boolean enabled) {

    }

    public final MediaMuxer muxer;
    /**
     * Muxer of the clip that saveHighlight opened most recently; stopMuxer stops and releases it.
     */
    public MediaMuxer activeMuxer;

    public BaseEncoder videoEncoder;
    public BaseEncoder audioEncoder;

    /**
     * Formats in the order they were added; saveHighlight adds them again to every clip muxer,
     * because a new MediaMuxer needs its own tracks.
     */
    public ArrayList<MediaFormat> trackFormats = new ArrayList<>();

    /**
     * Stays -1 until addTrack sees a matching MIME type; the same values tag ring entries in
     * types[].
     */
    public int videoTrack = -1;
    public int audioTrack = -1;

    /**
     * startSession and stopSession count sessions against startThreshold, which must be above zero
     * before either method starts or stops the main muxer.
     */
    public int startCount;
    public int startThreshold;
    public boolean started;

    /**
     * Used both to size the ring in prepare and as the clip length, so a change only resizes the
     * ring if it happens before prepare.
     */
    public int maxDurationSec = 15;

    public Handler handler;

    public Runnable stopTask;
    public Runnable prepareTask;

    /**
     * Set by prepareOutput and cleared again after every saveHighlight attempt, so each clip needs
     * a fresh path.
     */
    public String highlightPath = null;
    public String outputPath;
    /**
     * Ring of raw sample bytes; packetBuffer wraps this same array, so readSample can hand it out
     * without a copy.
     */
    public byte[] dataBuffer;
    public ByteBuffer packetBuffer;
    /**
     * startIndex is the oldest stored sample and endIndex the next free slot; equal values mean
     * empty, so one slot always stays unused.
     */
    public int startIndex;
    public int endIndex;
    /**
     * Parallel per-sample arrays indexed by ring slot, holding codec flags, presentation time,
     * byte offset and length in dataBuffer, and track index.
     */
    public int[] flags;
    public long[] timestamps;
    public int[] offsets;
    public int[] sizes;
    public int[] types;

    public HighlightMuxer(String path, String output) throws IOException {
        try {
            this.outputPath = output;
        } catch (NullPointerException e) {
            throw new RuntimeException("This app has no permission of writing external storage");
        }

        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        startCount = 0;
        startThreshold = 0;
        started = false;

        // The no-argument Handler binds to the Looper of the constructing thread, so the posted
        // tasks run on that thread.
        handler = new Handler();
    }

    /**
     * Posts stopTask after one second; stopTask then posts prepareTask one second later, so a new
     * clip path exists about two seconds after a save.
     */
    public void scheduleTasks() {
        this.stopTask = () -> stopMuxer();
        this.prepareTask = () -> prepareOutput();
        handler.postDelayed(stopTask, 1000);
    }
    private void stopMuxer() {
        // Takes the clip muxer into a local before stopping it; prepareTask is posted in finally,
        // so a new path is prepared even when stop throws IllegalStateException.
        final MediaMuxer muxer = activeMuxer;
        if (muxer != null) {
            try {
                muxer.stop();
                activeMuxer.release();
            } catch (IllegalStateException e) {
            } finally {
                handler.postDelayed(prepareTask, 1000);
            }
        }
    }

    /**
     * Runs after a clip was closed; an empty path means the next save has nowhere to write, which
     * is reported on a new thread.
     */
    private void prepareOutput() {
        highlightPath = FileUtils.createHighlightFile("moment", ".mp4");
        TimeListener lst = this.listener;
        if (TextUtils.isEmpty(highlightPath)){
            new Thread(new HighlightFileErrorTask(this, lst)).start();
        }
    }

    /**
     * Steps forward with wrap-around; -1 means the next slot is endIndex, past the newest sample.
     */
    public int nextIndex(int index) {
        index = (index + 1) % offsets.length;
        if (index == endIndex) {
            return -1;
        }
        return index;
    }

    /**
     * Scans from the oldest sample for the first video key frame and returns -1 when none is
     * stored; a clip must begin there to decode.
     */
    public int findKeyFrame() {
        int index = startIndex;

        while (index != endIndex && ((flags[index] & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0 || types[index] != videoTrack)) {
            ++index;
            index = index % offsets.length;
        }

        return (index == endIndex) ? -1 : index;
    }

    /**
     * Data is written right after the newest sample plus one spare byte and wraps modulo the
     * buffer length. For example, with a last offset of 100 and a size of 50 the next offset is
     * 151. An empty ring starts at 0.
     */
    public final int getNextOffset() {
        if (startIndex == endIndex) {
            return 0;
        }

        int next = 0;
        int lastOffset = endIndex - 1;
        if (lastOffset < 0) {
            lastOffset = offsets.length - 1;
        }

        next = offsets[lastOffset] + sizes[lastOffset] + 1;
        next = next % dataBuffer.length;
        return next;
    }

    public void prepare() throws java.io.IOException {
        if (videoEncoder != null) {
            videoEncoder.prepare();
        }
        if (audioEncoder != null) {
            audioEncoder.prepare();
        }

        int avSize = videoEncoder.getBitrate() + audioEncoder.getBitrate();
        int framerate = 30;
        Configuration config = FantagCapture.instance.getConfiguration();
        if (config!=null){
            framerate = config.getFramerate();
        }

        // Bitrates are in bits per second, so this holds about twice maxDurationSec of data. With
        // 3,628,000 bit/s in total and 15 s: 2 × 3,628,000 × 15 / 8 = 13,605,000 bytes.
        dataBuffer = new byte[2 * avSize * maxDurationSec / 8];
        packetBuffer = ByteBuffer.wrap(dataBuffer);

        // Allows four samples per video frame for audio and video together; at 30 fps and 15 s
        // this gives 1,800 slots.
        int count = framerate * maxDurationSec * 4;

        flags = new int[count];
        timestamps = new long[count];
        offsets = new int[count];
        sizes = new int[count];
        types = new int[count];
    }

    public void setMaxDurationSec(int sec) {
        if (sec > 0) {
            maxDurationSec = sec;
        }
    }

    /**
     * Must be called before startSession starts the main muxer. The format is also kept for the
     * clips, and its MIME type decides which of videoTrack or audioTrack receives the index.
     */
    public synchronized int addTrack(MediaFormat format) {
        if (started) {
            throw new IllegalStateException("muxer already started");
        }
        final int trackIx = muxer.addTrack(format);

        trackFormats.add(format);

        if (format.getString(MediaFormat.KEY_MIME).equals("video/avc") || format.getString(MediaFormat.KEY_MIME).equals("video/hevc")) {
            videoTrack = trackIx;
        } else if (format.getString(MediaFormat.KEY_MIME).equals("audio/mp4a-latm")) {
            audioTrack = trackIx;
        }
        return trackIx;
    }


    /**
     * Appends one sample at endIndex and consumes the ByteBuffer from position to limit. Throws
     * when the sample is larger than the whole ring.
     */
    public void enqueue(ByteBuffer byteBuf, int flags, long timestamp, int trackIndex) {
        int bufSize = byteBuf.limit() - byteBuf.position();

        if (dataBuffer.length < bufSize) {
            String err = "Enormous packet: " + bufSize + " vs. buffer " + dataBuffer.length;
            EventPublisher.instance.postCameraError(new CameraException(CameraException.WriteError, "Enormous packet"));
            throw new RuntimeException(err);
        }

        // Evicts the oldest samples until the ring is empty, or until a slot is free and enough
        // bytes are free. Free bytes are (start offset + length − next offset) mod length: with
        // length 1000, start 200 and next 700 that is 500.
        while (!(endIndex == startIndex || ((endIndex + 1) % offsets.length != startIndex && (bufSize <= (offsets[startIndex] + dataBuffer.length - getNextOffset()) % dataBuffer.length)))) {
            //remove tail
            if (endIndex == startIndex) {
                EventPublisher.instance.postCameraError(new CameraException(CameraException.WriteError, "Can't removeTail() in empty buffer"));
                throw new RuntimeException("Can't removeTail() in empty buffer");
            }

            if (++startIndex >= offsets.length) {
                startIndex = 0;
            }
        }

        int nextOffset = getNextOffset();

        this.flags[endIndex] = flags;
        timestamps[endIndex] = timestamp;
        offsets[endIndex] = nextOffset;
        sizes[endIndex] = bufSize;
        types[endIndex] = trackIndex;

        // A sample that would reach or pass the end of the array is split. With length 1000,
        // offset 900 and size 150, the first 100 bytes go at 900 and the remaining 50 at 0.
        if ((nextOffset + bufSize) < dataBuffer.length) {
            byteBuf.get(dataBuffer, nextOffset, bufSize);
        } else {
            int firstPart = dataBuffer.length - nextOffset;
            byteBuf.get(dataBuffer, nextOffset, firstPart);
            byteBuf.get(dataBuffer, 0, bufSize - firstPart);
        }

        endIndex = (endIndex + 1) % offsets.length;
    }

    /**
     * Fills bufferInfo for one slot. A contiguous sample is returned as the shared packetBuffer,
     * with bufferInfo.offset pointing into it. A sample that wraps is copied into a new direct
     * buffer, and its offset becomes 0.
     */
    public ByteBuffer readSample(int readIndex, MediaCodec.BufferInfo bufferInfo) {
        final int bufferLength = dataBuffer.length;
        final int readOffset = offsets[readIndex];
        final int readSize = sizes[readIndex];

        bufferInfo.flags = flags[readIndex];
        bufferInfo.offset = readOffset;
        bufferInfo.presentationTimeUs = timestamps[readIndex];
        bufferInfo.size = readSize;

        if ((readOffset + readSize) <= bufferLength) {
            return packetBuffer;
        }

        ByteBuffer res = ByteBuffer.allocateDirect(readSize);

        int firstPart = bufferLength - readOffset;
        res.put(dataBuffer, offsets[readIndex], firstPart);
        res.put(dataBuffer, 0, readSize - firstPart);
        bufferInfo.offset = 0;

        return res;
    }

    /**
     * Writes the stored samples to highlightPath, starting at a key frame and ending after at most
     * maxDurationSec of video. Returns the written video span in microseconds. It returns 0 when
     * there is no key frame or when the muxer fails, because both times then stay -1.
     */
    public final synchronized long saveHighlight() {
        String path = highlightPath;
        long startTime = 0;

        int videoIndex = findKeyFrame();
        if (videoIndex < 0) {
            return startTime;
        }

        MediaMuxer muxer = null;
        long startSaveTimeUs = -1;
        long stopSaveTimeUs = -1;
        long lastSaveTimeUs = -1;

        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Published so that stopMuxer can later stop and release this clip muxer.
            this.activeMuxer = muxer;
            int videoTrackIndex = -1;
            int audioTrackIndex = -1;

            for (int i = 0; i < trackFormats.size(); i++) {
                final MediaFormat format = trackFormats.get(i);

                String mime = format.getString(MediaFormat.KEY_MIME);

                if (mime.equals("video/avc") || mime.equals("video/hevc")) {
                    // Tags the stored format in place, so this language is also kept for later
                    // clips.
                    format.setString(MediaFormat.KEY_LANGUAGE,"und");
                    videoTrackIndex = muxer.addTrack(format);
                }

                if (mime.equals("audio/mp4a-latm")) {
                    format.setString(MediaFormat.KEY_LANGUAGE,"und");
                    audioTrackIndex = muxer.addTrack(format);
                }
            }

            // The return here still runs the finally block, which clears highlightPath and stops
            // this muxer.
            videoIndex = findKeyFrame();
            if (videoIndex < 0) {
                return startTime;
            }

            // Calculate start time
            long endTime;
            if (endIndex == startIndex) {
                endTime = 0;
            } else {
                int lastIndex = (endIndex + offsets.length - 1) % offsets.length;
                endTime = timestamps[lastIndex];
            }

            // Marks the oldest time wanted. With a newest timestamp of 20,000,000 µs and 15 s,
            // this gives 5,000,000.
            long threshold = endTime - maxDurationSec * 1000 * 1000; // maxDurationSec in microseconds

            // Move the start back to the last key frame that lies before it
            {
                int keyIndex = videoIndex;
                // Walks the video samples in order and remembers the last key frame that is
                // strictly before the threshold. With key frames at 4,000,000 and 5,000,000,
                // startTime becomes 4,000,000.
                while (keyIndex != -1 && types[keyIndex] != videoTrack) {
                    keyIndex = nextIndex(keyIndex);
                }

                if (keyIndex != -1) {
                    long position = threshold - timestamps[keyIndex];
                    while (keyIndex != -1 && position > 0) {
                        if ((flags[keyIndex] & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                            startTime = timestamps[keyIndex];
                        }
                        keyIndex = nextIndex(keyIndex);
                        while (keyIndex != -1 && types[keyIndex] != videoTrack) {
                            keyIndex = nextIndex(keyIndex);
                        }
                        if (keyIndex != -1) {
                            position = threshold - timestamps[keyIndex];
                        }
                    }

                    // Lowers the threshold to just below that key frame so that the frame itself
                    // passes the timestamps[index] > threshold test. A startTime of 0 leaves the
                    // threshold unchanged.
                    if (startTime > 0)
                        threshold = startTime - 1;
                }
            }
            muxer.start();
            int index = videoIndex;

            boolean isReadyToSave = false;

            while (index != -1) {

                // Samples before the start time are skipped
                if (timestamps[index] > threshold) {

                    //WAIT FOR KEYFRAME
                    if (isReadyToSave == false && types[index] == videoTrack) {
                        final int video_flags = flags[index];
                        final boolean is_key_frame = (video_flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        if (is_key_frame) {
                            isReadyToSave = true;
                        }
                    }


                    if (isReadyToSave) {
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        ByteBuffer readBuf = readSample(index, bufferInfo);

                        if (types[index] == videoTrack) {
                            // The end time is fixed from the first written video frame; the loop
                            // breaks at the first video sample past it, so later audio is dropped
                            // too.
                            if (startSaveTimeUs < 0) {
                                // correct timestamp
                                startSaveTimeUs = timestamps[index];
                                stopSaveTimeUs = startSaveTimeUs + maxDurationSec * 1000 * 1000;
                            }
                            lastSaveTimeUs = timestamps[index];
                            if (lastSaveTimeUs > stopSaveTimeUs) {
                                break;
                            }
                            muxer.writeSampleData(videoTrackIndex, readBuf, bufferInfo);
                        } else if (types[index] == audioTrack) {
                            muxer.writeSampleData(audioTrackIndex, readBuf, bufferInfo);
                        }
                    }
                }
                index = nextIndex(index);
            }
        } catch (IOException e) {
            // Resetting both times makes the returned duration 0 after a muxer failure.
            startSaveTimeUs = -1;
            lastSaveTimeUs = -1;
            String err = "muxer failed";
            EventPublisher.instance.postCameraError(new CameraException(CameraException.WriteError, err));

        } finally {
            // Runs on every path after the muxer was created, so a failed or empty save also uses
            // up the prepared path.
            highlightPath = null;

            if (muxer != null) {
                try {
                    muxer.stop();
                    muxer.release();
                } catch (Exception e) {
                }
            }
        }

        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
        return lastSaveTimeUs - startSaveTimeUs;
    }

    /**
     * Each caller counts one session. The main muxer starts only when the count equals
     * startThreshold, and notifyAll wakes threads waiting on this object.
     */
    synchronized public boolean startSession() {
        ++startCount;

        // Add start session count
        if (startThreshold > 0 && startCount == startThreshold) {
            muxer.start();
            started = true;

            notifyAll();
        }

        return started;
    }

    /**
     * Stops and releases the main muxer once the count drops to zero or below, provided
     * startThreshold is set.
     */
    synchronized public void stopSession() {
        --startCount;

        if (startThreshold > 0 && startCount <= 0) {
            muxer.stop();
            muxer.release();
            started = false;
        }
    }

    public void startEncoders() {
        if (videoEncoder != null) {
            videoEncoder.startRecording();
        }
        if (audioEncoder != null) {
            audioEncoder.startRecording();
        }
    }

    /**
     * Stops both encoders' recording and removes any pending stop or prepare task so that neither
     * runs later.
     */
    public void release() {
        if (videoEncoder != null) {
            videoEncoder.stopRecording();
        }
        videoEncoder = null;
        if (audioEncoder != null) {
            audioEncoder.stopRecording();
        }
        if (handler != null) {
            if (prepareTask != null)
                handler.removeCallbacks(prepareTask);
            if (stopTask != null)
                handler.removeCallbacks(stopTask);
        }
    }


    public interface TimeListener{
         void onTime(long time);
    }
}
