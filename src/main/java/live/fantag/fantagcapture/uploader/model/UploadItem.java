/*
 * Identifies one file upload by id and file name, plus an optional upload URL.
 */
package live.fantag.fantagcapture.uploader.model;

public class UploadItem {

    public String uploadId;
    public String fileName;
    public String uploadUrl;

    public UploadItem(String uploadId, String filename, String uploadUrl) {
        this.fileName = filename;
        this.uploadId = uploadId;
        this.uploadUrl = uploadUrl;
    }

    /**
     * Leaves uploadUrl null, which getUploadUrl reports as placeholder text.
     */
    public UploadItem(String uploadId, String fileName) {
        this.fileName = fileName;
        this.uploadId = uploadId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUploadId() {
        // The id and URL getters replace null with a fallback string, so they never return null;
        // getFileName has no such fallback.
        return uploadId == null ? "" : uploadId;
    }

    public String getUploadUrl() {
        return uploadUrl == null ? "Not Uploaded Yet" : uploadUrl;
    }

}
