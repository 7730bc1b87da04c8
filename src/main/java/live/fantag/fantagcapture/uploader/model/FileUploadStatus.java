/*
 * Pairs an upload item with a BehaviorSubject of progress updates for it. A BehaviorSubject
 * replays its latest value, so a subscriber that arrives mid-upload sees the current progress at
 * once, then later updates.
 */
package live.fantag.fantagcapture.uploader.model;

import io.reactivex.subjects.BehaviorSubject;

public class FileUploadStatus {

    public UploadItem uploadItem;

    public BehaviorSubject<VideoUploadProgressUpdate> uploadProgress;

    public FileUploadStatus(UploadItem uploadItem, BehaviorSubject<VideoUploadProgressUpdate> uploadProgress) {
        this.uploadItem = uploadItem;
        this.uploadProgress = uploadProgress;
    }

    public UploadItem getUploadItem() {
        return uploadItem;
    }

    public BehaviorSubject<VideoUploadProgressUpdate> getUploadProgress() {
        return uploadProgress;
    }
}
