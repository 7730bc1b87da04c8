/*
 * Encodes video from a Surface input through MediaCodec, with frames drawn by a render thread that
 * the constructor starts. prepare picks H.264, or H.265 when the configuration asks for it, and
 * finds an encoder that accepts Surface input. It builds the format from the configured bitrate
 * and frame rate, then creates the input surface before starting the codec. encodeFrame draws a
 * frame only after frameAvailableSoon agrees. getBitrate returns the same bitrate that prepare
 * uses, and HighlightMuxer reads it to size its ring.
 */
package app.camera.frame;

import app.camera.core.FrameRenderer;
import app.render.RenderThread;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

import live.fantag.fantagcapture.FantagCapture;
import live.fantag.fantagcapture.config.Configuration;
import live.fantag.fantagcapture.config.Watermark;

public class VideoEncoder extends BaseEncoder {

    /**
     * findEncoder accepts a codec only if it lists one of these formats, so only encoders that
     * accept Surface input are chosen.
     */
    public static int[] supportedColorFormats = new int[] {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
    };

    public Configuration config;

    public final int width;
    public final int height;

    public RenderThread renderer;

    public Surface inputSurface;

    public VideoEncoder(HighlightMuxer muxer, BaseEncoder.EncoderCallback callback, int width, int height) {
        super(muxer, callback);
        this.width = width;
        this.height = height;
        this.renderer = RenderThread.start("MediaVideoEncoder");
        config = FantagCapture.instance.getConfiguration();
    }

    /**
     * Asks BaseEncoder first and draws the renderer's texture with the given transform only when
     * it returns true; the result tells the caller whether the frame was taken.
     */
    public boolean encodeFrame(float[] transform) {
        boolean result = super.frameAvailableSoon();
        if (result) {
            renderer.drawFrame(renderer.textureId, transform, null);
        }
        return result;
    }

    @Override
    public void prepare() throws IOException {
        // Resets the per-run state so that a repeated prepare starts with no track and no end of
        // stream.
        trackIndex = -1;
        isEOS = false;
        muxerStarted = false;

        String mime = "video/avc";
        MediaCodecInfo codecInfo = findEncoder(mime);

        int profile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;

        // The H.264 lookup is replaced when H.265 is configured; if no H.265 encoder is found,
        // prepare fails rather than falling back.
        if (config!=null && config.getVideoEncoderType() == Configuration.VideoEncoderOptions.H265) {
            mime = "video/hevc";
            codecInfo = findEncoder(mime);
            profile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
        }
        if (codecInfo == null) {
            throw new IOException("No surface input encoder for " + mime);
        }


        final MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        // Falls back to 3,500,000 bit/s without a configuration, and getBitrate must return this
        // same value.
        int bitrate = 3500000;
        if (config!=null){
            bitrate = config.getHighlightBitrate();
        }

        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.getFramerate());
        // Asks for a key frame every second, which keeps the highlight clip's start within about a
        // second of the requested time.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setString(MediaFormat.KEY_LANGUAGE,"und");

        // codecInfo is a matching Surface-input encoder. If the Main profile is not listed, profile
        // and level are left to the codec.
        final MediaCodecInfo.CodecProfileLevel[] levels = codecInfo.getCapabilitiesForType(mime).profileLevels;

        MediaCodecInfo.CodecProfileLevel foundProfile = null;
        for (MediaCodecInfo.CodecProfileLevel profileLevel : levels) {
            if (profileLevel.profile == profile) {
                foundProfile = profileLevel;
                break;
            }
        }

        if (foundProfile != null) {
            format.setInteger(MediaFormat.KEY_PROFILE, foundProfile.profile);
            format.setInteger(MediaFormat.KEY_LEVEL, foundProfile.level);
        }


        // createInputSurface must run between configure and start, as MediaCodec requires for
        // Surface input.
        mediaCodec = MediaCodec.createByCodecName(codecInfo.getName());
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        inputSurface = mediaCodec.createInputSurface();
        mediaCodec.start();

        // Any exception from the callback is wrapped in an IOException, so callers of prepare see
        // a single exception type.
        try {
            if (callback != null) {
                callback.onPrepared(this);
            }
        } catch (final Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the first encoder in the system list that supports the MIME type and offers a color
     * format from supportedColorFormats, or null when none does.
     */
    public static final MediaCodecInfo findEncoder(String mime) {
        final int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            final String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mime)) {
                    MediaCodecInfo.CodecCapabilities caps = null;
                    try {
                        // The priority is raised only around the capability query and then set to
                        // normal priority, whatever it was before.
                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                        caps = codecInfo.getCapabilitiesForType(mime);
                    } finally {
                        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                    }

                    int colorFormat = 0;
                    // colorFormat keeps a matching format and is reset to 0 otherwise, so a
                    // positive value after the loop means this codec matches.
                    for (int k = 0; k < caps.colorFormats.length; k++) {
                        colorFormat = caps.colorFormats[k];
                        boolean found = false;
                        final int count = supportedColorFormats != null ? supportedColorFormats.length : 0;
                        for (int l = 0; l < count; l++) {
                            if (supportedColorFormats[l] == colorFormat) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                        colorFormat = 0;
                    }
                    if (colorFormat > 0) {
                        return codecInfo;
                    }
                }
            }

        }
        return null;
    }

    /**
     * Passes the watermark to the render thread and to its FrameRenderer, skipping each step whose
     * target is null, then calls updateWatermark.
     */
    public void setWatermark(Watermark watermark) {
        if (watermark!=null){
            RenderThread renderThread = this.renderer;
            if (renderThread!=null){
                renderThread.watermark = watermark;

                if (renderThread.watermark!=null){
                    FrameRenderer frameRenderer =renderThread.renderer;
                    if (frameRenderer!=null) {
                        frameRenderer.watermark = watermark;
                        frameRenderer.markImage = watermark.markImg;
                        frameRenderer.markTextureId = -1;
                        frameRenderer.updateWatermark();
                    }
                }
            }


        }
    }

    /**
     * Returns the same value as prepare, so HighlightMuxer sizes its ring from the rate the
     * encoder was given.
     */
    @Override
    public int getBitrate() {
        int bitrate = 3500000;
        if (config!=null){
            bitrate = config.getHighlightBitrate();
        }

        return bitrate;
    }

    /**
     * Releases the input surface and stops the render thread before the base release.
     */
    @Override
    public void release() {
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (renderer != null) {
            renderer.quit();
            renderer = null;
        }
        super.release();
    }

    @Override
    public void signalEndOfStream() {
        mediaCodec.signalEndOfInputStream();
        isEOS = true;
    }
}
