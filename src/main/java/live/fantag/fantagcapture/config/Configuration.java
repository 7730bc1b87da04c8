/*
 * Holds the settings of one capture session, built through the nested Builder. Each Builder setter
 * stores its argument and returns the builder for chaining; the numeric setters clamp durations,
 * lead-out, bitrate and frame rate to fixed ranges. build() hands the builder to the Configuration
 * constructor, which copies the chosen values into the public fields that the getters read back.
 * The static isCodecSupported scans the device's encoders to decide whether the requested video
 * format can take surface input, and the Builder falls back to H264 when it cannot. Defaults live
 * only in the Builder, so a Configuration made any other way starts with Java's zero values.
 */
package live.fantag.fantagcapture.config;

import android.graphics.Color;
import android.location.Location;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.util.List;
import java.util.Map;

import live.fantag.fantagcapture.R;
import live.fantag.fantagcapture.tag.TagGroup;

/**
 * Configuration for a capture session.
 */
public class Configuration {

    /**
     * What type of recording is allowed, moments, playaction or both
     */

    public boolean allowMoment;
    public boolean allowPlayAction;

    /**
     * Set the duration of a moment
     */
    public int momentDuration;

    /**
     * Set the duration of a PlayAction. By default it is 120.
     */
    public int playactionDuration;


    public int getPlayactionDuration() {
        return playactionDuration;
    }

    public int getMomentDuration() {
        return momentDuration;
    }

    /**
     * Enum of the options available to encode video
     */
    public enum VideoEncoderOptions {
        H264,
        H265
    }

    ;

    /**
     * Packed ARGB color int, as produced by Color.parseColor for the Builder default.
     */
    public int buttonColor;

    /**
     * Drawable resource id; the constructor sets it to one fixed drawable and the Builder has no
     * setter for it.
     */
    public int fantagButtonImage;

    /**
     * Options for the {@link CameraCaptureMode}.
     */

    public enum CameraCaptureMode {
        SVCMoment, SVCPlayAction
    }

    /**
     * Which {@link CameraCaptureMode} will the app start in. By default its SVCMoment
     */

    public CameraCaptureMode startInCameraCaptureMode;

    public CameraCaptureMode getStartInCameraCaptureMode() {
        return startInCameraCaptureMode;
    }

    /**
     * Configuration of the highlight bitrate and lead-out.
     */

    public int highlightBitrate;
    public int getHighlightBitrate() {
        return highlightBitrate;
    }

    /**
     * Seconds kept after a highlight; 2 to 10 when set through the Builder setter.
     */
    public int highlightLeadOutSeconds;

    public int getHighlightLeadOutSeconds() {
        return highlightLeadOutSeconds;
    }

    /**
     * Set whether or not highlights will be uploaded
     */

    public boolean uploadHighlights;

    /**
     * Set the framerate.
     */

    public int framerate;

    /**
     * Always record or only retro-feed?
     */
    public boolean alwaysRecord;

    /**
     * Sets the video encoder type which will be used for this recording. Please note that not all devices support H265 capability.
     */
    public VideoEncoderOptions videoEncoderType;

    /**
     * Set whether or not the entire recording will be saved.
     */

    public boolean saveRecordingToPhotos;

    public boolean isSaveRecordingToPhotos() {
        return saveRecordingToPhotos;
    }

    /**
     * Set whether or not highlights will be saved.
     */

    public boolean saveHighlightsToPhotos;

    /**
     * Sets whether or not Camera will start in Front Facing or back facing mode.
     */

    public boolean isBackFacing = true;

    public boolean isBackFacing() {
        return isBackFacing;
    }

    /**
     * If true, will launch the camera in landscape mode.
     */

    public boolean startInLandscapeMode;

    /**
     * Pass any custom meta data here.
     */
    public Map<String, Object> metaData;

    /**
     * The same list object the Builder held, since the constructor assigns the reference; setTags
     * can replace it after build.
     */
    public List<TagGroup> tags;

    public Location location;

    /**
     * Builder class for setting up a {@link Configuration}
     */

    public static class Builder {

        /**
         * Defaults used when the matching setter is never called; because these fields are public,
         * assigning them directly skips the clamping done in the setter methods.
         */
        public boolean saveRecordingToPhotos = true;
        public boolean uploadHighlights = true;
        public boolean alwaysRecord;

        public boolean startInLandscapeMode = false;
        public boolean saveHighlightsToPhotos = true;
        public boolean isBackFacing = true;

        public List<TagGroup> tags;

        public Map<String, Object> metaData;
        public Location location;

        /**
         * Bounds for highlightBitrate(int); the default 3500000 lies between them.
         */
        public final int MAX_HIGHLIGHT_BITRATE = 10000000;
        public final int MIN_HIGHLIGHT_BITRATE = 500000;
        public int highlightBitrate = 3500000;

        /**
         * Both frame rate bounds are 30, so framerate(int) ends with 30 whatever value it
         * receives.
         */
        public final int MAX_FRAMERATE = 30;
        public final int MIN_FRAMERATE = 30;
        public int framerate = 30;

        public VideoEncoderOptions videoEncoderType = VideoEncoderOptions.H264;

        public int buttonColor = Color.parseColor("#CDDC29");

        public int highlightLeadOutSeconds = 2;
        /**
         * Bounds in seconds for highlightLeadOutSeconds(int).
         */
        public int MAX_LEAD_OUT_DURATION = 10;
        public int MIN_LEAD_OUT_DURATION = 2;

        public boolean allowMoment = true;
        public int MAX_MOMENT_DURATION = 70;
        public int MIN_MOMENT_DURATION = 3;
        public int momentDuration = 15;

        public boolean allowPlayAction = true;
        public int MAX_PLAYACTION_DURATION = 120;
        public int MIN_PLAYACTION_DURATION = 10;
        public int playactionDuration = 120;

        public String mediaCodec;

        public CameraCaptureMode startInCameraCaptureMode = CameraCaptureMode.SVCMoment;

        public Builder() {
        }

        public Builder allowMoment(boolean allowMoment) {
            this.allowMoment = allowMoment;
            return this;
        }

        public Builder allowPlayAction(boolean allowPlayAction) {
            this.allowPlayAction = allowPlayAction;
            return this;
        }

        public Builder setStartInCameraCaptureMode(CameraCaptureMode mode) {
            this.startInCameraCaptureMode = mode;
            return this;
        }

        /**
         * Set the duration of the highlight retro-feed.
         * @param highlightLeadOutSeconds duration in seconds. Minimum is 2 and max is 10.
         * @return Builder
         */

        public Builder highlightLeadOutSeconds(int highlightLeadOutSeconds) {
            // Clamps to the range, for example 15 becomes 10, 0 becomes 2 and 5 is kept.
            if(highlightLeadOutSeconds > MAX_LEAD_OUT_DURATION) {
                this.highlightLeadOutSeconds = MAX_LEAD_OUT_DURATION;
            } else if(highlightLeadOutSeconds < MIN_LEAD_OUT_DURATION) {
                this.highlightLeadOutSeconds = MIN_LEAD_OUT_DURATION;
            } else {
                this.highlightLeadOutSeconds = highlightLeadOutSeconds;
            }
            return this;
        }

        /**
         * Choose to always record or only record the retro-feed.
         */

        public Builder alwaysRecord(boolean alwaysRecord) {
            this.alwaysRecord = alwaysRecord;
            return this;
        }


        /**
         * Stores the request, then replaces it with H264 when isCodecSupported finds no encoder
         * that takes surface input for the requested format; this runs the device codec scan on
         * each call.
         */
        public Builder videoEncoderType(VideoEncoderOptions encoderType) {
            this.videoEncoderType = encoderType;
            if(!isCodecSupported(encoderType)) {
                this.videoEncoderType = VideoEncoderOptions.H264;
            }

            return this;
        }

        public Builder uploadHighlights(boolean uploadHighlights) {
            this.uploadHighlights = uploadHighlights;
            return this;
        }

        public Builder framerate(int framerate) {
            // With both bounds equal to 30, 24 and 60 both take the first branch and store 30.
            if(framerate > MAX_FRAMERATE || framerate < MIN_FRAMERATE) {
                this.framerate = 30;
            } else {
                this.framerate = framerate;
            }
            return this;
        }

        public Builder buttonColor(int buttonColor) {
            this.buttonColor = buttonColor;
            return this;
        }

        public Builder highlightBitrate(int highlightBitrate) {
            // For example 20000000 becomes 10000000, 100000 becomes 500000, and 4000000 is kept.
            if(highlightBitrate > MAX_HIGHLIGHT_BITRATE) {
                this.highlightBitrate = MAX_HIGHLIGHT_BITRATE;
            } else if(highlightBitrate < MIN_HIGHLIGHT_BITRATE) {
                this.highlightBitrate = MIN_HIGHLIGHT_BITRATE;
            } else {
                this.highlightBitrate = highlightBitrate;
            }
            return this;
        }

        public Builder momentDuration(int momentDuration) {
            // For example 90 becomes 70, 1 becomes 3, and 15 is kept.
            if(momentDuration > MAX_MOMENT_DURATION) {
                this.momentDuration = MAX_MOMENT_DURATION;
            } else if(momentDuration < MIN_MOMENT_DURATION) {
                this.momentDuration = MIN_MOMENT_DURATION;
            } else {
                this.momentDuration = momentDuration;
            }
            return this;
        }

        public Builder playactionDuration(int playactionDuration) {
            // For example 200 becomes 120, 5 becomes 10, and 60 is kept.
            if(playactionDuration > MAX_PLAYACTION_DURATION) {
                this.playactionDuration = MAX_PLAYACTION_DURATION;
            } else if(playactionDuration < MIN_PLAYACTION_DURATION) {
                this.playactionDuration = MIN_PLAYACTION_DURATION;
            } else {
                this.playactionDuration = playactionDuration;
            }
            return this;
        }

        public Builder tags(List<TagGroup> tags) {
            this.tags = tags;
            return this;
        }

        public Builder metaData(Map<String, Object> metaData) {
            this.metaData = metaData;
            return this;
        }

        public Builder isBackFacing(boolean isBackFacing) {
            this.isBackFacing = isBackFacing;
            return this;
        }

        public Builder startInLandscapeMode(boolean startInLandscapeMode) {
            this.startInLandscapeMode = startInLandscapeMode;
            return this;
        }

        /**
         * May be called more than once; each call makes a new Configuration from the builder's
         * current values, sharing its tags, metaData and location references.
         */
        public Configuration build() {
            return new Configuration(this);
        }

        public Builder saveRecordingToPhotos(boolean isEnabled) {
            this.saveRecordingToPhotos = isEnabled;
            return this;
        }

        public Builder saveHighlightsToPhotos(boolean isEnabled) {
            this.saveHighlightsToPhotos = isEnabled;
            return this;
        }

        public Builder location(Location location) {
            this.location = location;
            return this;
        }
    }

    /**
     * Returns true as soon as any encoder that lists the format's MIME type offers the surface
     * color format for it, and false after scanning every codec without such a match.
     */
    public static boolean isCodecSupported(VideoEncoderOptions encoderType) {
        // H265 maps to the HEVC MIME type; any other value, including null, maps to AVC.
        String format = encoderType == VideoEncoderOptions.H265 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;

        boolean typeSupported = false;

        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] infos = codecList.getCodecInfos();
        for (MediaCodecInfo info : infos) {
            // Decoders are skipped because only encoding support matters here.
            if (!info.isEncoder()) continue;

            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(format)) {
                    int colorFormat = 0;
                    try {
                        // The capability query runs at maximum thread priority, and the finally
                        // block sets normal priority on every exit, including the early return and
                        // an exception from getCapabilitiesForType.
                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                        MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(format);
                        // The loop ends at the first surface format found, since colorFormat is
                        // then non-zero.
                        for (int i = 0; i < capabilities.colorFormats.length && colorFormat == 0; i++) {
                            int cf = capabilities.colorFormats[i];

                            // Every format other than COLOR_FormatSurface hits continue and is
                            // never stored, so colorFormat stays 0 unless surface input is listed.
                            switch (cf) {
                                case MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface:
                                    break;
                                default:
                                    continue;
                            }
                            colorFormat = cf;
                        }
                        // the encoder must accept surface input
                        if (colorFormat > 0) {
                            return true;
                        }
                    } finally {
                        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                    }
                }
            }
        }

        // Reached only when no encoder matched, so the result is false.
        return typeSupported;
    }

    /**
     * Copies the builder's values field by field; the list, map and location are assigned by
     * reference, so later changes made through the builder's objects show up here too.
     */
    public Configuration(Builder builder) {
        this.saveHighlightsToPhotos = builder.saveHighlightsToPhotos;
        this.isBackFacing = builder.isBackFacing;
        this.saveRecordingToPhotos = builder.saveRecordingToPhotos;

        this.startInLandscapeMode = builder.startInLandscapeMode;
        this.uploadHighlights = builder.uploadHighlights;

        this.metaData = builder.metaData;

        this.buttonColor = builder.buttonColor;
        this.location = builder.location;

        this.tags = builder.tags;
        this.highlightBitrate = builder.highlightBitrate;
        this.framerate = builder.framerate;

        this.videoEncoderType = builder.videoEncoderType;
        // Always the same drawable, independent of any builder setting.
        this.fantagButtonImage = R.drawable.braromex_button;

        this.allowMoment = builder.allowMoment;
        this.momentDuration = builder.momentDuration;

        this.allowPlayAction = builder.allowPlayAction;
        this.playactionDuration = builder.playactionDuration;

        this.alwaysRecord = builder.alwaysRecord;

        this.startInCameraCaptureMode = builder.startInCameraCaptureMode;

        this.highlightLeadOutSeconds = builder.highlightLeadOutSeconds;
    }

    /**
     * Replaces the tag groups after construction without copying the list.
     */
    public void setTags(List<TagGroup> tags) {
        this.tags = tags;
    }

    public boolean isSaveHighlightsToPhotos() {
        return saveHighlightsToPhotos;
    }

    public boolean isStartInLandscapeMode() {
        return startInLandscapeMode;
    }

    public boolean isUploadHighlights() {
        return uploadHighlights;
    }

    public Map<String, Object> getMetaData() {
        return metaData;
    }

    public int getFramerate() {
        return framerate;
    }

    public int getButtonColor() {
        return buttonColor;
    }

    public VideoEncoderOptions getVideoEncoderType() {
        return videoEncoderType;
    }

    public Location getLocation() {
        return location;
    }

    public List<TagGroup> getTags() {
        return tags;
    }

    public boolean isAlwaysRecord() {
        return alwaysRecord;
    }

    public int getFantagButtonImage() {
        return fantagButtonImage;
    }

    public boolean isAllowMoment() {
        return allowMoment;
    }

    public boolean isAllowPlayAction() {
        return allowPlayAction;
    }
}
