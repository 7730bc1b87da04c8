/*
 * Holds one upload record as mutable public fields, the in-memory form of a VideoUploadEntity row.
 */
package app.upload.db;

import java.util.Map;

public class VideoUpload {

    /**
     * Zero until read from the database; the insert adapter turns 0 into NULL so SQLite assigns
     * the id.
     */
    public int entityId;
    public int durationSeconds;
    public double[] locationCoordinates;
    public Map<String, Object> metaData;
    public String filePath;
    public boolean uploadStatus;
    public boolean shouldSavePhoto;
    public String startTime;
    public String uploadId;
    public boolean shouldUpload;

    /**
     * Sets six fields; entityId, uploadStatus, uploadId and metaData keep their defaults of 0,
     * false, null and null.
     */
    public VideoUpload(int durationSeconds, double[] locationCoordinates, String filePath, String startTime, boolean shouldSavePhoto, boolean shouldUpload) {
        this.durationSeconds = durationSeconds;
        this.locationCoordinates = locationCoordinates;
        this.filePath = filePath;
        this.shouldSavePhoto = shouldSavePhoto;
        this.shouldUpload = shouldUpload;
        this.startTime = startTime;
    }

    public Map<String, Object> getMetaData() {
        return metaData;
    }

    public String getStartTime() {
        return startTime;
    }

    public boolean isSavePhoto() {
        return shouldSavePhoto;
    }
}
