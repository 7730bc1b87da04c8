/*
 * A single progress event for a video upload, holding a file name, a video id and an int progress
 * value.
 */
package live.fantag.fantagcapture.uploader.model;

public class VideoUploadProgressUpdate {

    public String videoId, fileName;
    public int progress;

    /**
     * The constructor takes fileName before videoId, the reverse of the field declaration order,
     * so swapping the two string arguments at a call site still compiles.
     */
    public VideoUploadProgressUpdate(String fileName, String videoId, int progress) {
        this.videoId = videoId;
        this.fileName = fileName;
        this.progress = progress;
    }

    public String getFileName() {
        return fileName;
    }

    public int getProgress() {
        return progress;
    }

    public String getVideoId() {
        return videoId;
    }
}
