package app.upload;

import app.camera.util.EventPublisher;
import app.upload.db.VideoUpload;
import app.upload.db.VideoUploadDao;
import app.upload.db.VideoUploadDaoImpl;

import android.content.Context;
import android.text.TextUtils;

import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import live.fantag.fantagcapture.FantagCapture;
import live.fantag.fantagcapture.camera.CameraException;
import live.fantag.fantagcapture.uploader.db.VideoUploadDB;
import live.fantag.fantagcapture.uploader.model.FileUploadStatus;
import live.fantag.fantagcapture.uploader.model.UploadItem;
import live.fantag.fantagcapture.util.FileUtils;

/**
 * This is responsible for managing all video uploads. The upload follow a queue/linear way using
 * thread pool.
 * Uploaded items are removed from the local database; failed ones are stored back with a pending
 * status so that they can be restored later.
 */
public class UploadManager {
    /**
     * Public state shared by every upload; nothing here is synchronized, so the maps are expected
     * to be touched from the main thread, where the subscriber callbacks run.
     */
    public List<UploadItem> items;
    public ThreadPoolExecutor executor;
    public CompositeDisposable disposables;
    public Context context;
    public VideoUploadDao videoUploadDao;
    /**
     * Keyed by file name only, not full path, so two files with the same name in different folders
     * share one entry.
     */
    public Map<String, FileUploadStatus> statuses;
    public Map<String, Disposable> uploadDisposables;
    public BehaviorSubject<Long> progressSubject;
    public static volatile UploadManager instance;

    public UploadManager(Context context) {
        progressSubject = BehaviorSubject.create();
        disposables = new CompositeDisposable();
        uploadDisposables = new HashMap<>();
        // One worker thread, so uploads run one at a time in the order they were started.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        statuses = new HashMap<>();
        items = new ArrayList<>();
        videoUploadDao = VideoUploadDB.getInstance(context).videoUploadDao();
        this.context = context;
    }

    /**
     * This will be called when single upload success
     *
     * @param upload     Upload item
     * @param response   API response
     */
    private void onUploadSuccess(VideoUpload upload, final String response) {
        // Dropping the status lets a later startUpload for the same file begin a new upload
        // instead of returning this one.
        statuses.remove(FileUtils.getFileName(upload.filePath));
        items.add(new UploadItem(upload.uploadId, FileUtils.getFileName(upload.filePath), buildVideoUrl(upload.uploadId)));
        EventPublisher.instance.postUploadComplete(buildVideoUrl(upload.uploadId));
    }

    /**
     * Called when the upload stream completes
     */
    private void onUploadComplete(VideoUpload pendingUpload) {
        uploadDisposables.remove(FileUtils.getFileName(pendingUpload.filePath));
        // Counts tasks finished by the current executor; the count starts again from 0 when
        // ensureExecutor replaces it.
        progressSubject.onNext(executor.getCompletedTaskCount());
    }

    /**
     * Called when single file upload failed, stores the item back as pending
     *
     * @param throwable error
     */
    private void onUploadFailed(VideoUpload upload, Throwable throwable) {
        ((VideoUploadDaoImpl) videoUploadDao).deleteByFilePath(upload.filePath);
        // Stored again with status false so loadPendingItems, which queries status false, returns
        // it on the next restoreUploads.
        upload.uploadStatus = false;
        VideoUploadDaoImpl dao = (VideoUploadDaoImpl) videoUploadDao;
        // The insert runs in its own transaction; endTransaction in finally commits only if
        // setTransactionSuccessful was reached.
        dao.database.beginTransaction();
        try {
            dao.insertAdapter.insert(upload);
            dao.database.setTransactionSuccessful();
        } finally {
            dao.database.endTransaction();
        }
    }

    /**
     * Called when single file upload well encountered error
     *
     * @param upload    Upload item
     * @param throwable error
     */
    private void onUploadError(VideoUpload upload, Throwable throwable) {
        EventPublisher.instance.postUploadFailed();
        String errorMsg = throwable.getLocalizedMessage();
        // With an id the message becomes, for example, "timeout Videoid : 42"; the id is only set
        // once the video record has been created.
        errorMsg = TextUtils.isEmpty(upload.uploadId) ? errorMsg : String.format("%s Videoid : %s", errorMsg, upload.uploadId);
        EventPublisher.instance.postSdkError(new CameraException(CameraException.UploadError, errorMsg));
        // Without removing the status, startUpload would keep returning the failed status and
        // never retry.
        statuses.remove(FileUtils.getFileName(upload.filePath));
    }

    /**
     * Called when the upload emits the server response
     *
     * @param response response body of uploaded item
     */
    private void onUploadNext(VideoUpload upload, final String response) {
        // Runs on the upload thread before the hop to the main thread. Files flagged
        // shouldSavePhoto stay on disk; the database row goes either way.
        if (!upload.shouldSavePhoto)
            FileUtils.deleteFile(upload.filePath, context);
        ((VideoUploadDaoImpl) videoUploadDao).deleteByFilePath(upload.filePath);
    }

    private Boolean deleteAll() {
        VideoUploadDaoImpl dao = (VideoUploadDaoImpl) videoUploadDao;
        // The statement comes from a shared pool; the finally block releases it even when the
        // delete throws.
        SupportSQLiteStatement statement = dao.deleteAllStatement.acquire();
        dao.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            dao.database.setTransactionSuccessful();
        } finally {
            dao.database.endTransaction();
            dao.deleteAllStatement.release(statement);
        }
        return true;
    }

    /**
     * Called to clear all pending items
     */
    public void clearAll() {
        // Cancels every upload subscription started through startUpload; clear() keeps the
        // composite usable for later uploads, where dispose() would cancel each one at once.
        disposables.clear();
        // The cancelled uploads' statuses go too, so the same files can be uploaded again.
        statuses.clear();
        uploadDisposables.clear();
        // The delete runs on the io scheduler and its result is ignored.
        Observable.fromCallable(this::deleteAll).subscribeOn(Schedulers.io())
                .subscribe(data -> {
                });
        // Progress count goes back to 0 after clearing.
        progressSubject.onNext(0L);
    }

    /**
     * Load all saved items from database to be uploaded
     */
    private List loadPendingItems() {
        return ((VideoUploadDaoImpl) videoUploadDao).queryByStatus(false);
    }

    public final String buildVideoUrl(String id) {
        // Gives "<api root>/namespaces/<namespace>/videos/<id>".
        return String.format("%s/namespaces/%s/videos/%s", FantagCapture.instance.getApiRootURL(),
                FantagCapture.instance.getNameSpace(), id);
    }

    private void resumePending(List list) {
        List<VideoUpload> pendingUploadList = list;
        for (VideoUpload upload : pendingUploadList) {
            final File videoFile = new File(upload.filePath);
            // Items whose file no longer exists are skipped and stay in the database.
            if (videoFile.exists()) {
                startUpload(upload);
            }
        }
    }

    /**
     * Start new upload unless one for the same file is already running. Its progress is
     * reported through the returned status.
     *
     * @param pendingUpload Upload item
     */
    public final FileUploadStatus startUpload(final VideoUpload pendingUpload) {
        // Only one upload per file name; a repeat call gets the status already in progress.
        if (statuses.containsKey(FileUtils.getFileName(pendingUpload.filePath))) {
            return statuses.get(FileUtils.getFileName(pendingUpload.filePath));
        }
        UploadItem uploadItem = new UploadItem("", FileUtils.getFileName(pendingUpload.filePath));
        VideoUploader uploader = new VideoUploader();
        FileUploadStatus status = new FileUploadStatus(uploadItem, uploader.progressSubject);
        // Registered before subscribing, so a second call for the same file finds it.
        statuses.put(FileUtils.getFileName(pendingUpload.filePath), status);
        // doOnNext and doOnError run on the executor thread; the three subscribe callbacks run on
        // the main thread.
        Disposable disposable = uploader.upload(pendingUpload)
                .doOnNext(s -> onUploadNext(pendingUpload, s))
                .doOnError(throwable -> this.onUploadFailed(pendingUpload, throwable))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.from(executor))
                .subscribe(s -> this.onUploadSuccess(pendingUpload, s),
                        throwable -> this.onUploadError(pendingUpload, throwable),
                        () -> this.onUploadComplete(pendingUpload));
        disposables.add(disposable);
        uploadDisposables.put(FileUtils.getFileName(pendingUpload.filePath), disposable);
        return status;
    }

    /**
     * This will return singleton instance of {@link UploadManager}
     *
     * @param context Application context
     * @return Singleton instance
     */
    public static UploadManager getInstance(Context context) {
        // The context from the first call is kept; contexts passed later are ignored.
        if (instance == null) {
            synchronized (UploadManager.class) {
                if (instance == null) {
                    instance = new UploadManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Return list of pending upload
     *
     * @return new copy of pending uploaded
     */
    public List<FileUploadStatus> getStatuses() {
        // A copy, so callers can iterate while uploads add and remove entries.
        return new ArrayList<>(statuses.values());
    }

    public final void ensureExecutor() {
        // A shut-down pool accepts no tasks, so a new single-thread pool replaces it.
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        }
    }

    /**
     * This will restore all pending uploads
     */
    public void restoreUploads() {
        ensureExecutor();
        // Loaded on the io scheduler; the uploads start on the main thread, like the callbacks
        // that touch the same maps.
        Observable.fromCallable(this::loadPendingItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resumePending);
        progressSubject.onNext(0L);
    }
}
