/*
 * Describes a recorded video for upload: its duration, start-time string, location, source and
 * optional label metadata. Each nested type is a small value holder.
 */
package live.fantag.fantagcapture.uploader.model;

import java.util.Map;

public class VideoAttributes {

    public long duration;
    public String startedAt;
    public VideoLocation location;
    public VideoMetaData metadata;

    public VideoSource source;
    public VideoAttributes(long duration, String startedAt, VideoLocation location, VideoSource videoSource, VideoMetaData videoMetaData) {
        this.duration = duration;
        this.startedAt = startedAt;
        this.location = location;
        this.source = videoSource;
        // Metadata is kept only when both the object and its labels map are non-null; otherwise
        // the field stays null. For example, new VideoMetaData(null) is dropped.
        if(videoMetaData != null && videoMetaData.labels != null)
            this.metadata = videoMetaData;
    }

    public static class VideoMetaData{
        public Map<String, Object> labels;

        public VideoMetaData(Map<String, Object> labels) {
            this.labels = labels;
        }

        public void addTags() {
            //Todo:("method yet to be implemented")
        }
    }

    public static class VideoSource {
        public String source;

        public VideoSource(String source) {
            this.source = source;
        }
    }
    public static class VideoLocation {
        public double[] coordinates;
        public String type;

        public VideoLocation(double[] coordinates, String type) {
            this.coordinates = coordinates;
            this.type = type;
        }
    }

}
