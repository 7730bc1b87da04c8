package app.camera.frame;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import live.fantag.fantagcapture.FantagCapture;
import live.fantag.fantagcapture.config.AudioCongfig;

/**
 * The AAC audio encoder of one HighlightMuxer. It observes a CaptureSession, which reads the
 * microphone once for all its observers, and encodes the PCM the session hands it.
 */
public class RecorderObserver extends BaseEncoder {

    public static final String MIME_TYPE = "audio/mp4a-latm";

    public RecorderObserver(HighlightMuxer muxer, EncoderCallback callback) {
        super(muxer, callback);
    }

    @Override
    public void prepare() throws IOException {
        trackIndex = -1;
        isEOS = false;
        muxerStarted = false;

        final MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, CaptureSession.getSampleRate(), 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, getBitrate());
        format.setString(MediaFormat.KEY_LANGUAGE, "und");

        mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();

        if (callback != null) {
            callback.onPrepared(this);
        }
    }

    /**
     * The host's audio configuration, else 128 kbit/s. HighlightMuxer sizes its ring from it.
     */
    @Override
    public int getBitrate() {
        AudioCongfig config = FantagCapture.instance.audioCongfig;
        return (config != null && config.getBitrate() > 0) ? config.getBitrate() : 128000;
    }

    /**
     * Called on the session's thread with each block of 16-bit mono PCM; ignored unless recording.
     */
    public void onAudioData(ByteBuffer pcm, int length, long presentationTimeUs) {
        if (isCapturing && !requestStop && !isEOS) {
            encode(pcm, length, presentationTimeUs);
            frameAvailableSoon();
        }
    }
}
