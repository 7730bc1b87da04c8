/*
 * Holds the capture SDK's shared state in one instance: session settings, upload manager, time
 * source, listeners and the current camera configuration. initialize has to run first; it
 * normalises the API root, resets uploads when the namespace or root changes, subscribes to the
 * event bus and restores queued uploads. Events published elsewhere arrive on the main thread, are
 * routed by name and then by the payload's event type, and reach the host's FantagCaptureListener
 * or FantagCameraActivityListener. launchWithConfiguration stores the configuration that the
 * capture activity reads, then starts that activity.
 */
package live.fantag.fantagcapture;

import app.camera.core.DisplayUtils;
import app.upload.UploadManager;
import app.camera.util.DeviceInfo;
import app.camera.util.EventMessage;
import app.camera.util.EventPublisher;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.lyft.kronos.AndroidClockFactory;
import com.lyft.kronos.KronosClock;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import live.fantag.fantagcapture.camera.CameraException;
import live.fantag.fantagcapture.config.AudioCongfig;
import live.fantag.fantagcapture.config.Configuration;
import live.fantag.fantagcapture.config.VideoConfig;
import live.fantag.fantagcapture.config.Watermark;
import live.fantag.fantagcapture.tag.TagGroup;
import live.fantag.fantagcapture.uploader.model.APICameraLaunchModel;
import live.fantag.fantagcapture.uploader.model.ApiError;
import live.fantag.fantagcapture.uploader.model.ApiErrorRequest;
import live.fantag.fantagcapture.uploader.model.FileUploadStatus;
import live.fantag.fantagcapture.uploader.model.UploadItem;
import live.fantag.fantagcapture.uploader.model.VideoAttributes;

public class FantagCapture {

    /**
     * Returned as is by getSDKversion.
     */
    private static final String SDK_VERSION = "2.0.3";

    public AudioCongfig audioCongfig;
    public Watermark mWatermark;
    public Configuration configuration;
    public String apiRootURL;
    public Disposable disposable;
    public KronosClock kronosClock;
    public String nameSpace;
    public UploadManager uploadManager;
    public String token;

    /**
     * Used as a global singleton through getInstance and direct references, although the public
     * constructor lets other instances be made.
     */
    public static final FantagCapture instance = new FantagCapture();
    public FantagCaptureListener fantagCaptureListner;
    public FantagCameraActivityListener fantagCameraActivityListner;
    public VideoConfig videoConfig;
    public Context applicationContext;

    /**
     * Upload queries return null or zero until initialize has created the upload manager.
     */
    public List<UploadItem> getUploadedItems() {
        return (uploadManager != null) ? uploadManager.items : null;
    }

    public BehaviorSubject<Long> getUploadQueueSubject() {
       return (uploadManager != null) ? uploadManager.progressSubject: null;
    }

    public long getCompletedItemsInUploadQueue() {
       return (uploadManager != null) ? uploadManager.executor.getCompletedTaskCount() : 0;
    }

    public long getUploadQueueSize() {
      return  (uploadManager != null) ? uploadManager.executor.getTaskCount() : 0;
    }
    /**
     * The pending count is tasks scheduled minus tasks completed; for example 5 scheduled and 3
     * done gives 2.
     */
    public long numItemsInUploadQueue() {
        return (uploadManager != null) ? uploadManager.executor.getTaskCount() - uploadManager.executor.getCompletedTaskCount() : 0;
    }

    public FantagCapture() {
    }

    private void configure() {
        registerFantagObserver();
    }

    public static FantagCapture getInstance() {
        return instance;
    }

    public void initialize(
            Context context,
            String nameSpace,
            String token,
            FantagCaptureListener fantagCaptureListner,
            String apiRootURL) {

        // The clock is built and synced only on the first call, so later initializations keep the
        // same clock.
        if (this.kronosClock == null) {
            this.kronosClock = AndroidClockFactory.createKronosClock(context);
            this.kronosClock.syncInBackground();
        }

        // A null or empty root falls back to the default host.
        if (apiRootURL == null || apiRootURL.length() < 1) {
            apiRootURL = "api.capture-service.example";
        }

        if (!apiRootURL.contains("://")) {
            apiRootURL = "https://" + apiRootURL;
        }

        // On a re-initialization, a changed namespace or API root stops and discards the queued
        // uploads; when the old value was still empty, as on a first call, nothing is cleared.
        if (uploadManager != null) {
            if ((!TextUtils.isEmpty(this.nameSpace) && !this.nameSpace.equals(nameSpace)) || (!TextUtils.isEmpty(this.apiRootURL) && !this.apiRootURL.equals(apiRootURL))) {
                this.pauseUploads();
                this.clearUploads();
            }
        }

        // These assignments must come after the comparison above, which reads the previous
        // namespace and root.
        this.applicationContext = context;
        this.nameSpace = nameSpace;
        this.apiRootURL = apiRootURL;
        this.token = token;
        this.fantagCaptureListner = fantagCaptureListner;

        // With no token the listener is asked for one, and Future.get blocks this thread until it
        // completes; a failed or interrupted request leaves the token empty.
        if (TextUtils.isEmpty(this.token) && fantagCaptureListner != null) {
            handleTokenPromise(fantagCaptureListner.didFailSessionToken(token));
        }

        // Subscribing again and restoring uploads happen on every call, not only the first.
        this.registerFantagObserver();
        this.configureUploader();
    }


    private void registerFantagObserver() {
        // A re-initialise replaces the subscription instead of adding a second one.
        if (disposable != null) disposable.dispose();
        // Events are observed on the main thread, so every handler below runs there.
        disposable =
                EventPublisher.instance.subject.observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<EventMessage>() {
                    @Override
                    public void accept(EventMessage eventMessage) {
                        // A failing handler loses this event only; the subscription goes on.
                        try {
                            FantagCapture.this.dispatchNotification(eventMessage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Consumer<Throwable>() {
                    // An error ends the subject's stream for this subscriber and is dropped here
                    // without a report.
                    @Override
                    public void accept(Throwable throwable) {
                    }
                });
    }


    private void dispatchNotification(EventMessage eventMessage) {
        handleNotification(eventMessage);
    }

    /**
     * Nothing is dispatched while no FantagCaptureListener is set, including camera events meant
     * for the activity listener; names not listed are ignored.
     */
    private void handleNotification(EventMessage eventMessage) {
        if (fantagCaptureListner != null) {
            switch (eventMessage.name) {
                case "FantagSDKEvent":
                    onFantagEventNotification(eventMessage);
                    break;
                case "FantagCaptureEvent":
                    onCaptureEvent(eventMessage);
                    break;
                case "FantagCaptureUploadBegin":
                case "FantagCaptureUploadComplete":
                case "FantagCaptureUploadProgress":
                    onHighlightNotification(eventMessage);
                    break;
            }

        }
    }

    /**
     * Waits for the future to resolve; on failure the token is left unchanged, and an interruption
     * sets the thread's interrupt flag again so callers can still see it.
     */
    private void handleTokenPromise(Future<String> request) {

        try {
            setAuthToken(request.get());
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Builds a one-entry error report from the exception's description, localized message and
     * code, and hands it to DisplayUtils to send; a null error sends nothing.
     */
    private void logApiError(CameraException error) {
        if ((error != null)) {
            String message = error.description;
            String reason = error.getLocalizedMessage();
            ApiErrorRequest  apiErrorRequest = new ApiErrorRequest();
            ApiError apiError = new ApiError(message,reason,"Error", error.errorCode);
            apiErrorRequest.errors = Arrays.asList(new ApiErrorRequest.ErrorRequest(apiError));
            DisplayUtils.sendErrorReport(apiErrorRequest);
        }
    }

    /**
     * A missing event string throws in the switch, and the observer's catch turns that into a
     * dropped event; unknown types fall through silently.
     */
    private void onCaptureEvent(EventMessage eventMessage) {
        String eventType = (String) eventMessage.payload.get("event");
        switch (eventType) {
            case "DidCreateHighlight":
                if (fantagCameraActivityListner != null) {
                    fantagCameraActivityListner.didCreateHighlight(
                            (String) eventMessage.payload.get("fileURL"),
                            (Configuration.CameraCaptureMode) eventMessage.payload.get("cameraCaptureMode")
                    );
                }
                break;
            case "stop_recording":
                if (fantagCameraActivityListner != null) {
                    fantagCameraActivityListner.didStopRecording();
                }
                break;
            case "start_recording":
                if (fantagCameraActivityListner != null) {
                    fantagCameraActivityListner.didStartRecording();
                }
                break;
            case "DidReceiveCameraError":
                // The cast to CameraException can fail for other error types; that only skips the
                // report, and the host listener still receives the error.
                try {
                    logApiError((CameraException) eventMessage.payload.get("error"));
                } catch (Exception ignored) {

                }
                // fantagCaptureListner is non-null here because handleNotification checks it
                // before routing.
                fantagCaptureListner.didReceiveError((Throwable) eventMessage.payload.get("error"));
                break;
            case "DidPressBackButton":
                if (fantagCameraActivityListner != null) {
                    fantagCameraActivityListner.didPressBackButton();
                }
                break;
            case "DidPressCancelButton":
                if (fantagCameraActivityListner != null) {
                    fantagCameraActivityListner.didPressCancelButton();
                }
        }
    }

    /**
     * Only the DidReceiveError type is acted on; as in the camera error case, a failure while
     * reporting does not stop delivery to the listener.
     */
    private void onFantagEventNotification(EventMessage eventMessage) {
        Object eventType = eventMessage.payload.get("event");
        if (eventType.equals("DidReceiveError")) {
            try {
                logApiError((CameraException) eventMessage.payload.get("error"));
            } catch (Exception ignored) {

            }
            fantagCaptureListner.didReceiveError((Throwable) eventMessage.payload.get("error"));
        }
    }

    /**
     * Begin, progress and complete events share this path, and any of them without a videoUrl is
     * dropped, so the listener only hears of events that carry one.
     */
    private void onHighlightNotification(EventMessage eventMessage) {
        String videoUrl = (String) eventMessage.payload.get("videoUrl");

        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }

        fantagCaptureListner.didUploadHighlight(videoUrl);
    }

    /**
     * Builder-style setters return this for chaining, as in getInstance().with(audio).with(video).
     */
    public FantagCapture with(AudioCongfig audioConfig) {
        this.audioCongfig = audioConfig;
        return this;
    }

    public FantagCapture with(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
        return this;
    }

    /**
     * The launch report is fire and forget: it runs on an io thread and both its result and any
     * error are ignored, so the activity starts either way. initialize must have run, because
     * getDeviceInfo reads the application context and the report uses the stored namespace.
     */
    public void launchWithConfiguration(Context context, Configuration configuration) {
        String deviceId = getDeviceInfo().deviceId;
        VideoAttributes.VideoMetaData metaData = new VideoAttributes.VideoMetaData(configuration.getMetaData());

        APICameraLaunchModel model = new APICameraLaunchModel("camera.launch",deviceId,"reportEvents",metaData);

        DisplayUtils.getApiService().reportEvent(FantagCapture.instance.getNameSpace(),model)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(apiResults -> {

                },throwable -> {

                });

        // Stored before the activity starts, since FantagCaptureActivity reads it back through
        // getConfiguration while building its camera config.
        this.configuration = configuration;
        context.startActivity(new Intent(context, FantagCaptureActivity.class));
    }

    public DeviceInfo getDeviceInfo() {
        String brand = Build.MANUFACTURER;
        String model = Build.MODEL;

        int screenLayout = applicationContext.getResources().getConfiguration().screenLayout;
        // Masking keeps only the size bits of screenLayout, which the switch maps to a label; a
        // layout whose size is undefined gives "unknown".
        screenLayout &= android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;

        String deviceType = "unknown";
        switch (screenLayout) {
            case android.content.res.Configuration.SCREENLAYOUT_SIZE_SMALL:
                deviceType = "small";
                break;
            case android.content.res.Configuration.SCREENLAYOUT_SIZE_NORMAL:
                deviceType = "normal";
                break;
            case android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE:
                deviceType = "large";
                break;
            case android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE:
                deviceType = "xlarge";
                break;
            default:
                deviceType = "unknown";
        }
        String code = Build.PRODUCT;
        String deviceId = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String osVersion = Build.VERSION.RELEASE;

        // The first field is always "phone", whatever the screen size class.
        return new DeviceInfo("phone", brand, model, deviceType, code, deviceId, osVersion);
    }

    public void setAuthToken(String sessionToken) {
        this.token = sessionToken;
    }

    /**
     * Returns null when no listener is set, so callers must check before waiting on it.
     */
    public Future<String> onSessionTokenFailed() {
        return (fantagCaptureListner != null) ? fantagCaptureListner.didFailSessionToken(token) : null;
    }

    /**
     * Uses the Kronos clock once initialize has created it, and the device clock before then.
     */
    public long currentTimeInMillis() {
        if (kronosClock != null) {
            long delta = Math.abs(System.currentTimeMillis() - kronosClock.getCurrentTimeMs());
            int kronosDelta = delta < 1000 ? -1 : delta == 1000 ? 0 : 1;
            return kronosClock.getCurrentTimeMs();
        }
        return System.currentTimeMillis();
    }

    @Deprecated
    public void init(Context context, String nameSpace, String token) {
        initialize(context, nameSpace, token, fantagCaptureListner, null);
    }

    /**
     * A null watermark only clears the field; unlike clearWaterMark, it posts no removal event.
     */
    public void setWatermark(Watermark mWatermark) {
        this.mWatermark = mWatermark;
        if (this.mWatermark != null) {
            EventPublisher.instance.postWatermarkChanged(this.mWatermark);
        }
    }

    public Watermark getWatermark() {
        return this.mWatermark;
    }

    /**
     * Always posts a removal event, even when no watermark was set.
     */
    public void clearWaterMark() {
        this.mWatermark = null;
        EventPublisher.instance.postWatermarkRemoved();
    }

    /**
     * Does nothing before initialize has created the upload manager.
     */
    public void pauseUploads() {
        if (uploadManager != null) {
            uploadManager.disposables.clear();
            // Their statuses go with them, so resumeUploads starts the pending ones again.
            uploadManager.statuses.clear();
            uploadManager.uploadDisposables.clear();
        }
    }

    /**
     * Restores queued uploads through the upload manager, the same call that initialize makes.
     */
    public void resumeUploads() {
        if (uploadManager != null) {
            uploadManager.restoreUploads();
        }
    }

    /**
     * initialize also calls this, right after pauseUploads, when the namespace or root changes.
     */
    public void clearUploads() {
        if (uploadManager != null) {
            uploadManager.clearAll();
        }
    }

    /**
     * Must follow initialize, since the subscription exists only once registerFantagObserver has
     * run; after this, events are no longer routed until initialize is called again.
     */
    public void destroy() {
        this.disposable.dispose();
        this.fantagCaptureListner = null;
    }

    public void setFantagCaptureListner(FantagCaptureListener listner) {
        this.fantagCaptureListner = listner;
    }

    public void setFantagCameraActivityListener(FantagCameraActivityListener listener) {
        this.fantagCameraActivityListner = listener;
    }
    /**
     * Each initialize fetches the manager for the application context and restores its queue
     * again.
     */
    private void configureUploader() {
      uploadManager = UploadManager.getInstance(applicationContext);
      uploadManager.restoreUploads();
    }

    /**
     * Has no effect until launchWithConfiguration has stored a configuration; after that the tags
     * go to the configuration the activity uses.
     */
    public void setTags(List<TagGroup> tags) {
        if (this.configuration != null) {
            this.configuration.setTags(tags);
        }
    }

    public List<FileUploadStatus> getFileUploadStatus() {
        return (uploadManager != null) ? uploadManager.getStatuses() : null;
    }

    public String getApiRootURL() {
        return apiRootURL;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public String getSDKversion() {
        return SDK_VERSION;
    }

    public String getToken() {
        return token;
    }
}
