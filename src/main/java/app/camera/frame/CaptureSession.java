package app.camera.frame;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import app.camera.util.EventPublisher;
import live.fantag.fantagcapture.FantagCapture;
import live.fantag.fantagcapture.camera.CameraException;
import live.fantag.fantagcapture.config.AudioCongfig;

/**
 * Records the microphone on its own thread while running and hands each block of PCM to every
 * observer, so that several muxers can share one recording. While audio is disabled (muted) the
 * observers get silence, which keeps their audio tracks in time. The session ends when its last
 * observer is removed.
 */
public class CaptureSession implements Runnable {

    public static final int SAMPLES_PER_FRAME = 1024;
    public static final int FRAMES_PER_BUFFER = 25;

    public final List<RecorderObserver> observers = new CopyOnWriteArrayList<>();
    public volatile boolean audioEnabled = true;
    public volatile boolean running;

    /**
     * The host's audio frame rate (PCM frames per second), else 44.1 kHz.
     */
    public static int getSampleRate() {
        AudioCongfig config = FantagCapture.instance.audioCongfig;
        return (config != null && config.getFrameRate() > 0) ? config.getFrameRate() : 44100;
    }

    public void addObserver(RecorderObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(RecorderObserver observer) {
        if (observers.remove(observer) && observers.isEmpty()) {
            running = false;
        }
    }

    public void start() {
        new Thread(this, "CaptureSession").start();
    }

    @Override
    public void run() {
        final int sampleRate = getSampleRate();
        final int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final int bufferSize = Math.max(SAMPLES_PER_FRAME * FRAMES_PER_BUFFER, minSize);
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            record.startRecording();
            final ByteBuffer buf = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME * 2);
            final long startNs = System.nanoTime();
            long samples = 0;
            while (running) {
                buf.clear();
                int read = record.read(buf, SAMPLES_PER_FRAME * 2);
                if (read < 0) {
                    break;
                }
                // read blocks until its samples are recorded; a source that answers at once must
                // not run ahead of the clock and flood the encoders.
                samples += read / 2;
                LockSupport.parkNanos(startNs + samples * 1000000000L / sampleRate - System.nanoTime());
                if (read == 0) {
                    continue;
                }
                if (!audioEnabled) {
                    for (int i = 0; i < read; i++) {
                        buf.put(i, (byte) 0);
                    }
                }
                long presentationTimeUs = System.nanoTime() / 1000L;
                for (RecorderObserver observer : observers) {
                    ByteBuffer data = buf.duplicate();
                    data.position(0);
                    data.limit(read);
                    observer.onAudioData(data, read, presentationTimeUs);
                }
            }
        } catch (RuntimeException e) {
            EventPublisher.instance.postCameraError(new CameraException(CameraException.AudioError, "Can't record audio: " + e.getMessage()));
        } finally {
            running = false;
            if (record != null) {
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                }
                record.release();
            }
        }
    }
}
