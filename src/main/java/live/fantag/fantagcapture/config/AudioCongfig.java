/*
 * Holds an audio encoding bitrate and frame rate, set once by the constructor and also writable
 * through the public fields.
 */
package live.fantag.fantagcapture.config;

public final class AudioCongfig {

    public int bitrate;


    public int frameRate;

    public AudioCongfig(int bitrate, int frameRate) {
        this.frameRate = frameRate;
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
