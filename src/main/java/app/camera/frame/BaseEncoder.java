package app.camera.frame;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A MediaCodec encoder that drains its output into a HighlightMuxer on a thread of its own. The
 * constructor registers it as the muxer's video or audio encoder; the muxer starts once every
 * registered encoder has added its track.
 */
public abstract class BaseEncoder implements Runnable {

    public static final int TIMEOUT_USEC = 10000;

    /**
     * Guards the request flags below and wakes the drain thread.
     */
    public final Object sync = new Object();

    public final HighlightMuxer muxer;
    public final EncoderCallback callback;

    public MediaCodec mediaCodec;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public int trackIndex = -1;
    public volatile boolean isEOS;
    public boolean muxerStarted;

    public volatile boolean isCapturing;
    public volatile boolean requestStop;
    public int requestDrain;

    public long prevOutputPTSUs;

    public BaseEncoder(HighlightMuxer muxer, EncoderCallback callback) {
        this.muxer = muxer;
        this.callback = callback;
        if (this instanceof VideoEncoder) {
            muxer.videoEncoder = this;
        } else {
            muxer.audioEncoder = this;
        }
        muxer.startThreshold = (muxer.videoEncoder != null ? 1 : 0) + (muxer.audioEncoder != null ? 1 : 0);

        // Returns once the drain thread is waiting for work.
        synchronized (sync) {
            new Thread(this, getClass().getSimpleName()).start();
            try {
                sync.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Creates and starts the codec, then calls callback.onPrepared.
     */
    public abstract void prepare() throws IOException;

    public abstract int getBitrate();

    /**
     * Asks the drain thread for one more pass. Returns false when not capturing or stopping.
     */
    public boolean frameAvailableSoon() {
        synchronized (sync) {
            if (!isCapturing || requestStop) {
                return false;
            }
            requestDrain++;
            sync.notifyAll();
        }
        return true;
    }

    public void startRecording() {
        synchronized (sync) {
            isCapturing = true;
            requestStop = false;
            sync.notifyAll();
        }
    }

    /**
     * The drain thread then drains, ends the stream, drains to its end and releases.
     */
    public void stopRecording() {
        synchronized (sync) {
            if (!isCapturing || requestStop) {
                return;
            }
            requestStop = true;
            sync.notifyAll();
        }
    }

    @Override
    public void run() {
        synchronized (sync) {
            requestStop = false;
            requestDrain = 0;
            sync.notifyAll();
        }
        while (true) {
            boolean stop;
            boolean drain;
            synchronized (sync) {
                stop = requestStop;
                drain = requestDrain > 0;
                if (drain) {
                    requestDrain--;
                }
            }
            if (stop) {
                drain();
                signalEndOfStream();
                drain();
                release();
                break;
            }
            if (drain) {
                drain();
            } else {
                synchronized (sync) {
                    if (!requestStop && requestDrain == 0) {
                        try {
                            sync.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }
        }
        synchronized (sync) {
            requestStop = true;
            isCapturing = false;
        }
    }

    /**
     * Queues length bytes of input; a length of 0 or less queues the end of the stream.
     */
    public void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        MediaCodec codec = mediaCodec;
        while (isCapturing && codec != null) {
            int index = codec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                if (buffer != null) {
                    input.put(buffer);
                }
                if (length <= 0) {
                    isEOS = true;
                    codec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    codec.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
                }
                break;
            }
        }
    }

    public void signalEndOfStream() {
        encode(null, 0, getPTSUs());
    }

    /**
     * Writes every encoded buffer the codec has ready to the muxer. The first output format adds
     * this encoder's track and waits until the muxer has started.
     */
    public void drain() {
        MediaCodec codec = mediaCodec;
        if (codec == null) {
            return;
        }
        int tries = 0;
        while (isCapturing) {
            int status = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Before the end of stream, a few empty polls end this pass. After it the codec
                // has a second to deliver it, so one that never does cannot hold the thread.
                if (++tries > (isEOS ? 100 : 5)) {
                    break;
                }
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                trackIndex = muxer.addTrack(codec.getOutputFormat());
                muxerStarted = true;
                if (!muxer.startSession()) {
                    synchronized (muxer) {
                        while (!muxer.isStarted() && !requestStop) {
                            try {
                                muxer.wait(100);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                }
            } else if (status >= 0) {
                ByteBuffer encoded = codec.getOutputBuffer(status);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config reached the muxer with the output format.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0 && encoded != null && muxer.isStarted()) {
                    tries = 0;
                    // The muxer's ring copies from position to limit.
                    encoded.position(bufferInfo.offset);
                    encoded.limit(bufferInfo.offset + bufferInfo.size);
                    bufferInfo.presentationTimeUs = getPTSUs();
                    muxer.writeSample(trackIndex, encoded, bufferInfo);
                    prevOutputPTSUs = bufferInfo.presentationTimeUs;
                }
                codec.releaseOutputBuffer(status, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    isCapturing = false;
                    break;
                }
            }
        }
    }

    /**
     * Microseconds on the System.nanoTime clock, never below the last written sample.
     */
    public long getPTSUs() {
        long result = System.nanoTime() / 1000L;
        return result < prevOutputPTSUs ? prevOutputPTSUs : result;
    }

    public void release() {
        try {
            if (callback != null) {
                callback.onStopped(this);
            }
        } catch (Exception ignored) {
        }
        isCapturing = false;
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
                mediaCodec.release();
            } catch (Exception ignored) {
            }
            mediaCodec = null;
        }
        if (muxerStarted) {
            muxerStarted = false;
            try {
                muxer.stopSession();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Tells the owner when an encoder is ready for input and when it has stopped.
     */
    public interface EncoderCallback {
        void onPrepared(BaseEncoder encoder);

        void onStopped(BaseEncoder encoder);
    }
}
