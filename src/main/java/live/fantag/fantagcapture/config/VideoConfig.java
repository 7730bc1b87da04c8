/*
 * Holds the settings for one video encoding: bitrate, an int frame rate and a double fps, camera
 * id, a portrait flag, codec profile level, recorder output format and frame size.
 */
package live.fantag.fantagcapture.config;

import android.media.MediaCodecInfo;
import android.media.MediaRecorder;
import android.util.Size;

public final class VideoConfig {
    public int bitrate;

    public int frameRate;

    public String cameraId;
    public double fps;
    public boolean isPotrait;

    public MediaCodecInfo.CodecProfileLevel codecProfileLevel;
    public MediaRecorder.OutputFormat outputFormat;
    public Size videoSize;

    /**
     * Assigns all eight arguments as given with no checks or defaults; nothing keeps frameRate and
     * fps in agreement, and videoSize has no getter, so it is read through its public field.
     */
    public VideoConfig(int bitrate, int frameRate,String cameraId,double fps,boolean isPotrait,MediaCodecInfo.CodecProfileLevel codecProfileLevel, MediaRecorder.OutputFormat outputFormat,Size videoSize) {
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.cameraId=cameraId;
        this.fps=fps;
        this.isPotrait=isPotrait;
        this.codecProfileLevel=codecProfileLevel;
        this.outputFormat=outputFormat;
        this.videoSize=videoSize;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public String getCameraId() {
        return cameraId;
    }

    public double getFps() {
        return fps;
    }

    public boolean isPotrait() {
        return isPotrait;
    }

    public MediaCodecInfo.CodecProfileLevel getCodecProfileLevel() {
        return codecProfileLevel;
    }

    public MediaRecorder.OutputFormat getOutputFormat() {
        return outputFormat;
    }
}
