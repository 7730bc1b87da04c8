/*
 * Runs a camera capture screen with two modes, moment and play action. It records video and audio
 * through HighlightMuxer muxers that a CaptureSession feeds, and uploads the finished clips.
 * startRecording opens the main recording. In always-record mode, a play action tap attaches a
 * second muxer to the same session. completeRecording passes the finished file to loadClip, which
 * either waits for tag metadata in clipInfos or shows a keep/discard prompt. Uploads go through
 * uploadClip, buildUploadRequest and UploadManager, and their progress drives the progress bar,
 * while EventPublisher events change the watermark or clear that bar. The mode methods share
 * isRecording, isMomentMode and isPlayActionMode and rely on the views bound in onCreateView, and
 * uploader is only set in onActivityCreated.
 */
package app.camera.core;

import app.camera.frame.RecorderObserver;
import app.camera.frame.CaptureSession;
import app.camera.frame.HighlightMuxer;
import app.camera.frame.VideoEncoder;
import app.camera.frame.BaseEncoder;
import app.camera.util.EventMessage;
import app.camera.util.EventPublisher;
import app.upload.UploadManager;
import app.upload.db.VideoUpload;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import live.fantag.fantagcapture.FantagCapture;
import live.fantag.fantagcapture.R;
import live.fantag.fantagcapture.camera.CameraException;
import live.fantag.fantagcapture.camera.RenderSurfaceView;
import live.fantag.fantagcapture.config.Configuration;
import live.fantag.fantagcapture.config.Watermark;
import live.fantag.fantagcapture.tag.TagGroup;
import live.fantag.fantagcapture.uploader.model.FileUploadStatus;
import live.fantag.fantagcapture.uploader.model.VideoUploadProgressUpdate;
import live.fantag.fantagcapture.util.FileUtils;
import live.fantag.fantagcapture.view.FantagButton;
import live.fantag.fantagcapture.view.HighlightsTagView;
import live.fantag.fantagcapture.view.MultiStateButton;
import live.fantag.fantagcapture.view.VerticalSlider;

/**
 * Acts as the tag view's listener and as the camera renderer's callback; onCreateView registers
 * this instance with both.
 */
public class CaptureFragment
        extends Fragment
        implements HighlightsTagView.TagListener, CaptureListener {

    /**
     * Observer that feeds the main recorder from captureSession. An always-record play action uses
     * its own observer, so stopRecording detaches only this one.
     */
    public RecorderObserver recordingObserver = null;
    public String recordingPath;
    public CaptureSession captureSession = null;
    /**
     * recorder is the main muxer writing to recordingPath. playActionRecorder exists only during
     * an always-record play action tap and writes to currentPath.
     */
    public HighlightMuxer recorder;
    public HighlightMuxer playActionRecorder;
    /**
     * Defaults in seconds. onCreateView replaces them when the configuration has a positive moment
     * duration. The moment timer runs for momentDuration minus clipLength, which is 15 - 13 = 2
     * seconds with these defaults.
     */
    public long momentDuration = 15L;
    public long clipLength = 13L;
    /**
     * Keyed by clip file name, as loadClip derives it. An entry uploads only once both its path
     * and its metadata are set.
     */
    public Map<String, ClipInfo> clipInfos = new HashMap<String, ClipInfo>();
    public TextView hintText, durationText;
    public MultiStateButton volumeButton;
    public FantagButton recordButton;
    public View portraitView, landscapeView;
    public Chronometer timer;
    public VerticalSlider zoomSlider;
    /**
     * Path of the play action clip being recorded or just finished; keep and discard act on this
     * file.
     */
    public String currentPath;
    /**
     * Changed only through setRecording. startRecording checks it so that a second main recording
     * is not opened over the first.
     */
    public boolean isRecording;
    public RenderSurfaceView cameraView;
    public Configuration configuration;
    public ImageView backButton, pauseButton;
    public HighlightsTagView tagView;
    public ViewGroup tapRecordInfoLayout;
    public View progressLayout, actionLayout;
    public ProgressBar uploadProgressBar;

    /**
     * Guards enterLandscape so that the portrait-to-landscape switch and applyInitialMode run only
     * once.
     */
    public boolean isLandscapeLoaded;
    public ConstraintLayout rootLayout;
    public TextView playActionButton, momentButton;
    public TextView tapToEndInfoText, videoDurationText;
    /**
     * momentConstraints snapshot the inflated root layout, and playActionConstraints come from a
     * second layout resource. The mode methods animate between the two.
     */
    public ConstraintSet momentConstraints, playActionConstraints;
    public boolean isMomentMode = false, isPlayActionMode = false;
    /**
     * Wall-clock milliseconds from FantagCapture. Their difference, in whole seconds, is the
     * fallback clip duration when the file's duration can't be read.
     */
    public long playActionEndTime, playActionStartTime;
    public List<TextView> modeButtons;
    public Button cancelUploadButton;
    /**
     * Holds the event-bus subscription made in onCreateView and is disposed in onDestroy.
     */
    public CompositeDisposable disposables;
    public AudioManager audioManager;
    /**
     * Set only through setMomentPath. onCancelUploadClicked cancels nothing unless this path
     * yields a non-empty file name.
     */
    public String momentPath;
    public UploadManager uploader;
    public View playActionConfirmView;
    /**
     * Subscription to the active upload's progress. bindUploadStatus replaces it for each upload,
     * and resetUploadProgress disposes it.
     */
    public Disposable uploadSubscription;
    /**
     * Last progress update received. It gives the cancel button the file name and video id of the
     * upload in flight.
     */
    public VideoUploadProgressUpdate uploadUpdate;

    /**
     * Built once in the constructor and shared by every VideoEncoder and RecorderObserver the
     * fragment creates, for both the main and play action muxers.
     */
    public final BaseEncoder.EncoderCallback frameCallback;
    public final BaseEncoder.EncoderCallback audioCallback;

    public CaptureFragment() {
        new CaptureHandler(this);
        // Both callbacks receive this fragment and are final, so they exist before any recording
        // can start.
        frameCallback = new VideoFrameCallback(this);
        audioCallback = new AudioFrameCallback(this);
    }

    /**
     * Publishes a DidPressBackButton event on EventPublisher's subject, then finishes the host
     * activity.
     */
    private void onBackButtonClicked(View view) {
        // Post back button click event
        EventPublisher publisher = EventPublisher.instance;
        // createEventMap builds the payload for the named event. EventMessage wraps it under
        // FantagCaptureEvent, the same envelope used for start_recording and stop_recording.
        HashMap<String, Object> payload = publisher.createEventMap("DidPressBackButton");
        EventMessage message = new EventMessage("FantagCaptureEvent", payload);
        publisher.subject.onNext(message);
        // Finish the activity
        getActivity().finish();
    }

    /**
     * Cancels the upload described by the last progress update. Its task is dropped from the
     * uploader's collections by file name, an already assigned video id is deleted through
     * DisplayUtils, and its status entry is removed. The progress UI is reset in every case, even
     * when nothing was cancelled.
     */
    private void onCancelUploadClicked(View v) {
        String filename = FileUtils.getFileName(momentPath);
        if (!TextUtils.isEmpty(filename)) {
            if(uploader != null && uploadUpdate != null) {
                // try to cancel upload task
                String path = uploadUpdate.getFileName();
                String videoId = uploadUpdate.getVideoId();
                // uploadDisposables maps an upload's file name to its task. Both collections drop
                // the task so the uploader no longer tracks it.
                Disposable uploadTask = uploader.uploadDisposables.get(path);
                if (uploadTask != null) {
                    uploader.disposables.remove(uploadTask);
                    uploader.uploadDisposables.remove(path);
                }
                // Delete the video if it was uploaded before
                if(!TextUtils.isEmpty(videoId)) {
                    DisplayUtils.deleteVideo(videoId);
                }
                uploader.statuses.remove(path);
            }
        }
        resetUploadProgress();
    }

    /**
     * Keep uploads the finished play action with no tag metadata. hidePlayActionConfirm re-enables
     * the record button before the upload starts.
     */
    private void onKeepPlayActionClicked(View view) {
        hidePlayActionConfirm();
        uploadClip(currentPath, null, Configuration.CameraCaptureMode.SVCPlayAction);
    }

    /**
     * Discard deletes the file at currentPath and resets the controls without uploading.
     */
    private void onDiscardPlayActionClicked(View view) {
        FileUtils.deleteFile(currentPath, requireContext());
        hidePlayActionConfirm();
    }

    /**
     * Registers a fresh ClipInfo under the file name: /videos/a/clip7.mp4 gives the key clip7.mp4,
     * and a path without a slash uses the whole string. With tags, the tag view opens and the path
     * is stored, but the upload waits for metadata. Without tags, the clip's duration is read
     * asynchronously and the keep/discard prompt shows it. The highlight-created event is posted
     * on both branches.
     */
    public final void loadClip(String clipPath) {
        // the file name is the key of the clip
        int idx = clipPath.lastIndexOf("/");
        String key = clipPath.substring(idx + 1, clipPath.length());
        clipInfos.put(key, new ClipInfo());

        if (hasTags()) {
            // setup tags
            setupTags(key);
            // updatePath true stores clipPath in the new entry. startUploadForKey then finds its
            // metadata still null, so no upload starts yet.
            prepareClip(key, true, clipPath, Configuration.CameraCaptureMode.SVCPlayAction);
        } else {
            FileUtils.getClipDurationAsync(clipPath)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onDurationLoaded, this::onDurationFailed);
        }
        // notify client that we have created a new video highlight
        EventPublisher.instance.notifyHighlightCreated(clipPath, Configuration.CameraCaptureMode.SVCPlayAction);
    }

    /**
     * With tags, stores the path when asked and tries the upload for the key, which goes ahead
     * only if metadata has arrived; an unknown key is ignored. Without tags, the record button is
     * re-enabled and the clip uploads at once with no metadata.
     */
    public void prepareClip(String highlightKey, boolean updatePath, String path, Configuration.CameraCaptureMode type) {
        if (hasTags()) {
            // lets find the clip info associated with this key
            ClipInfo info = clipInfos.get(highlightKey);
            if (info != null) {
                if (updatePath) {
                    info.path = path;
                }
                startUploadForKey(highlightKey, type);
            }
        } else {
            // Enable record button
            recordButton.setEnabled(true);
            uploadClip(path, null, type);
        }
    }

    /**
     * Uploads only when the entry exists with a non-empty path and non-null metadata. prepareClip
     * and updateClipMetadata can therefore arrive in either order, and whichever comes second
     * triggers the upload.
     */
    public final void startUploadForKey(String key, Configuration.CameraCaptureMode type) {
        ClipInfo info = clipInfos.get(key);
        if (info != null && !TextUtils.isEmpty(info.path)) {
            // trigger the clip
            if (info.metadata != null) {
                uploadClip(info.path, info.metadata, type);
            }
        }
    }

    /**
     * The first argument is used as a clipInfos key. Metadata for a key that loadClip never
     * registered is dropped.
     */
    public void updateClipMetadata(String clipPath, Map<String, ArrayList<String>> metadata, Configuration.CameraCaptureMode type) {
        ClipInfo info = clipInfos.get(clipPath);
        if (info != null) {
            info.metadata = metadata;
            startUploadForKey(clipPath, type);
        }
    }

    /**
     * Does nothing when highlight upload is off in the configuration or the uploader isn't set
     * yet. Otherwise the clip's duration is read asynchronously, and both outcomes build and start
     * the upload on the main thread; a failed read falls back to the play action timestamps.
     */
    public final void uploadClip(final String clipPath, final Map<String, ArrayList<String>> metadata, final Configuration.CameraCaptureMode type) {
        if (configuration.isUploadHighlights() && uploader != null) {
            FileUtils.getClipDurationAsync(clipPath)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((duration) -> {
                                onClipDurationLoaded(clipPath, metadata, type, duration);
                            }
                            , (err) -> {
                                onClipDurationFailed(clipPath, metadata, type, err);
                            });
        }
    }

    public final VideoUpload buildUploadRequest(String clipPath
            , Map<String, ArrayList<String>> metadata
            , long duration
            , Configuration.CameraCaptureMode mode) {
        // The clip's start is taken as now minus its duration. A 13-second clip finishing at
        // 1,000,000 ms gets a start of 987,000 ms.
        long startTime = FantagCapture.instance.currentTimeInMillis() - (duration * 1000);
        Date startDate = new Date(startTime);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // ISO 8601 in UTC with a literal Z; Locale.US keeps the digits ASCII whatever the device
        // locale is.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(tz);
        String dateTime = df.format(startDate);
        double[] coordinates = null;
        if (configuration.getLocation() != null) {
            // Longitude goes first, then latitude. coordinates stays null when the configuration
            // has no location.
            coordinates = new double[2];
            coordinates[0] = configuration.getLocation().getLongitude();
            coordinates[1] = configuration.getLocation().getLatitude();
        }
        // get metadata
        Map<String, Object> metaData = configuration.getMetaData();
        if (null == metaData) {
            metaData = new HashMap<>();
        }
        // add category tag for the capture mode
        if (mode == Configuration.CameraCaptureMode.SVCMoment)
            metaData.put("fantag.io/category", "moment");
        else if (mode == Configuration.CameraCaptureMode.SVCPlayAction) {
            metaData.put("fantag.io/category", "playaction");
        }
        // The duration is narrowed to int seconds for the request.
        VideoUpload vu =  new VideoUpload((int) duration, coordinates, clipPath, dateTime,
                configuration.isSaveHighlightsToPhotos(),
                configuration.isUploadHighlights());

        // The upload gets its own copy of the map, and only when the map has entries.
        if (!metaData.isEmpty()) {
            vu.metaData = new HashMap<>(metaData);
        }

        // Per-clip tag metadata is merged last, so a tag key equal to a configuration key replaces
        // that key's value.
        if (metadata != null && !metadata.isEmpty()) {
            if(vu.metaData == null)
                vu.metaData = new HashMap<>();

            for (String key: metadata.keySet()){
                vu.metaData.put(key, metadata.get(key));
            }
        }
        return vu;
    }

    /**
     * ensureExecutor runs before startUpload on every upload. The returned status, when there is
     * one, is bound to the progress bar.
     */
    private void onClipDurationLoaded(String clipPath
            , Map<String, ArrayList<String>> metadata
            , Configuration.CameraCaptureMode type
            , Long duration) {
        VideoUpload vu = buildUploadRequest(clipPath, metadata, duration.longValue(), type);

        UploadManager manager = uploader;
        manager.ensureExecutor();
        bindUploadStatus(manager.startUpload(vu));
    }

    private void onClipDurationFailed(String clipPath, Map<String, ArrayList<String>> metadata, Configuration.CameraCaptureMode type, Throwable trace) {
        // The duration falls back to the play action span. The subtraction uses long division, so
        // fractions drop before the value becomes a double: 12,750 ms becomes 12 seconds.
        double duration = (playActionEndTime - playActionStartTime) / 1000;
        // Initiate the upload process
        VideoUpload vu = buildUploadRequest(clipPath, metadata, (long) duration, type);
        UploadManager manager = uploader;
        manager.ensureExecutor();
        bindUploadStatus(manager.startUpload(vu));
    }

    /**
     * Event names are matched ignoring case. A watermark change is applied using actionLayout's
     * current width, an upload failure hides the progress UI, and watermark removal releases the
     * renderer. Any other event is ignored.
     */
    private void onEvent(EventMessage event) {
        if (event.name.equalsIgnoreCase("WatermarkChangeEvent")) {
            if (cameraView != null) {
                Watermark watermark = (Watermark) event.payload.get("watermark");
                if (watermark != null) {
                    // The width is read when the event arrives; a view that hasn't been laid out
                    // yet reports 0.
                    int width = actionLayout.getWidth();
                    cameraView.setWatermark(watermark, width);
                }
            }
        } else if (event.name.equalsIgnoreCase("FantagCaptureUploadFail")) {
            resetUploadProgress();
        } else if (event.name.equalsIgnoreCase("WatermarkRemoveEvent")) {
            if (cameraView != null) {
                cameraView.releaseRenderer();
            }
        }
    }

    /**
     * A zero duration from the file is replaced by the timed span in whole seconds.
     * formatElapsedTime then renders it for the confirm view, for example 75 as 01:15.
     */
    private void onDurationLoaded(Long duration) {
        if (duration == 0) {
            duration = (playActionEndTime - playActionStartTime) / 1000;
        }

        String durationString = android.text.format.DateUtils.formatElapsedTime(duration);
        showPlayActionConfirm(durationString);
    }

    /**
     * Applies the same fallback as onDurationLoaded when the read fails, so the keep/discard
     * prompt still appears.
     */
    private void onDurationFailed(Throwable err) {
        double duration = (playActionEndTime - playActionStartTime) / 1000;
        String durationString = android.text.format.DateUtils.formatElapsedTime((long) duration);
        showPlayActionConfirm(durationString);
    }

    /**
     * Stores the update for the cancel button and shows the progress layout once progress is above
     * zero. The bar only moves forward, so a lower value arriving late (40 after 55) is ignored.
     * Reaching 100 disposes the subscription and hides the layout.
     */
    private void onUploadProgress(VideoUploadProgressUpdate progress) {
        uploadUpdate = progress;
        int value = progress.getProgress();
        if (value > 0) {
            progressLayout.setVisibility(View.VISIBLE);
        }
        if (value >  uploadProgressBar.getProgress()) {
            uploadProgressBar.setProgress(value);
        }
        if(progress.getProgress() == 100) {
            resetUploadProgress();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds views and listeners, reads the configuration and derives the clip lengths from it.
        // Order matters here: the configuration is read before the record button is styled, and
        // disposables is created before subscribeToEvents adds to it.
        View mainView = inflater.inflate(R.layout.fragment_main, container, false);
        tagView = mainView.findViewById(R.id.tagView);
        cameraView = mainView.findViewById(R.id.cameraView);
        recordButton = mainView.findViewById(R.id.fantagButton);
        recordButton.setOnClickListener(this::onRecordButtonClicked);
        timer = mainView.findViewById(R.id.videoTimer);
        landscapeView = mainView.findViewById(R.id.landscapeView);
        backButton = mainView.findViewById(R.id.backButton);
        volumeButton = mainView.findViewById(R.id.volume);
        volumeButton.setOnClickListener(this::onVolumeButtonClicked);
        backButton.setOnClickListener(this::onBackButtonClicked);
        configuration = FantagCapture.instance.getConfiguration();
        recordButton.setColor(configuration.getButtonColor());
        recordButton.setImage(configuration.getFantagButtonImage());
        zoomSlider = mainView.findViewById(R.id.zoomSlider);
        ViewGroup zoomContainer = mainView.findViewById(R.id.zoomContainer);
        cameraView.setControls(zoomSlider, zoomContainer);

        portraitView = mainView.findViewById(R.id.potraitView);
        hintText = mainView.findViewById(R.id.tapToSendHighlight);
        durationText = mainView.findViewById(R.id.durationInfo);
        tapRecordInfoLayout = mainView.findViewById(R.id.tapRecordButtonInfoLayout);
        progressLayout = mainView.findViewById(R.id.progressLayout);
        uploadProgressBar = mainView.findViewById(R.id.fileUploadStatus);
        cancelUploadButton = mainView.findViewById(R.id.cancelUpload);
        // setup durations
        Configuration cfg = configuration;
        // A 20-second moment with 5 seconds of lead-out gives a clipLength of 15, so the moment
        // timer runs for 5 seconds.
        if (cfg != null && cfg.getMomentDuration() > 0) {
            int leadout = cfg.getHighlightLeadOutSeconds();
            momentDuration = cfg.getMomentDuration();
            clipLength = momentDuration - leadout;
        }

        cancelUploadButton.setOnClickListener(this::onCancelUploadClicked);
        // Watermark, if available
        Watermark watermark = FantagCapture.instance.getWatermark();

        // register for renderer callbacks
        cameraView.getRenderer().callback = this;

        rootLayout  = mainView.findViewById(R.id.root);

        playActionButton = mainView.findViewById(R.id.playAction);
        playActionButton.setOnClickListener(this::onPlayActionTabClicked);
        momentButton = mainView.findViewById(R.id.moment);
        momentButton.setOnClickListener(this::onMomentTabClicked);
        pauseButton = mainView.findViewById(R.id.pauseButton);
        pauseButton.setOnClickListener(this::onPauseButtonClicked);
        tapToEndInfoText = mainView.findViewById(R.id.tapToEndPlayActionInfo);
        playActionConfirmView = mainView.findViewById(R.id.playActionConfirmView);
        videoDurationText = mainView.findViewById(R.id.playActionVideoDuration);
        mainView.findViewById(R.id.keepPlayAction).setOnClickListener(this::onKeepPlayActionClicked);
        mainView.findViewById(R.id.discardPlayAction).setOnClickListener(this::onDiscardPlayActionClicked);

        // Cloned from the root as it was inflated, so the inflated layout is the moment
        // arrangement. The play action arrangement comes from slide_action_anim2.
        momentConstraints = new ConstraintSet();
        momentConstraints.clone(rootLayout);

        playActionConstraints = new ConstraintSet();
        playActionConstraints.clone(requireContext(), R.layout.slide_action_anim2);

        // The two tab buttons that updateModeButtons colours.
        modeButtons = Arrays.asList(playActionButton, momentButton);

        disposables = new CompositeDisposable();

        subscribeToEvents();

        tagView.setListener(this);
        // Used to start and stop Bluetooth SCO audio around recordings.
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);


        actionLayout = mainView.findViewById(R.id.actionLayout);
        // Touches on the action area go to ActionLayoutTouchListener, which receives this
        // fragment.
        actionLayout.setOnTouchListener(new ActionLayoutTouchListener(this, requireContext()));
        // The watermark layout listener is installed only when a watermark exists at view
        // creation. Later watermark changes arrive through onEvent.
        if (watermark != null) {
            // setup watermark layout update watcher
            actionLayout.getViewTreeObserver().addOnGlobalLayoutListener(new WatermarkLayoutListener(this, watermark));
        }

        return mainView;
    }

    /**
     * Mode tabs are ignored while the record button is disabled, which the shown code does during
     * a moment or play action capture.
     */
    private void onMomentTabClicked(View view) {
        if (recordButton.isEnabled()) {
            startMomentMode();
        }
    }

    private void onPlayActionTabClicked(View view) {
        if (recordButton.isEnabled()) {
            startPlayActionMode();
        }
    }

    private void onPauseButtonClicked(View view) {
        completeRecording();
    }

    /**
     * The toggle reaches the recorder and session only while a main recording exists. Otherwise
     * the button's state is read by the next startRecording or play action muxer.
     */
    private void onVolumeButtonClicked(View view) {
        volumeButton.toggle();
        if (recorder != null) {
            recorder.setEnabled(volumeButton.isOn());
            if (captureSession != null) {
                captureSession.audioEnabled = volumeButton.isOn();
            }
        }
    }

    /**
     * In moment mode, a tap disables the back and record buttons and runs the record button's
     * timer for the lead-out, (momentDuration - clipLength) * 1000 ms, with MomentTimerListener.
     * Any exception restores the controls and posts a video error. In play action mode, a tap
     * starts the capture and the record button's timer.
     */
    private void onRecordButtonClicked(View view) {
        if (isMomentMode) {
            if (recordButton.isEnabled()) {
                try {
                    backButton.setEnabled(false);
                    recordButton.setEnabled(false);
                    tapRecordInfoLayout.setVisibility(View.GONE);
                    recordButton.start((momentDuration - clipLength) * 1000, new MomentTimerListener(this));
                } catch (Exception ex) {
                    recordButton.setEnabled(true);
                    backButton.setEnabled(true);
                    tapRecordInfoLayout.setVisibility(View.VISIBLE);
                    EventPublisher.instance.postCameraError(new CameraException(CameraException.VideoError, ex.getLocalizedMessage()));
                    recordButton.stop();
                }
            }
        } else if (isPlayActionMode) {
            // Always-record mode leaves the main recording running and adds a second muxer for the
            // play action to the same captureSession. captureSession must therefore already exist
            // from startRecording.
            if (configuration.isAlwaysRecord()) {
                // start a segmented recording
                try {
                    String path = FileUtils.createPlayActionFile(".mp4");
                    // An empty path skips the muxer, yet the controls and timer below still start.
                    if (!TextUtils.isEmpty(path)) {
                        if (isBluetoothHeadsetConnected()) {
                            audioManager.startBluetoothSco();
                        }

                        currentPath = path;
                        playActionRecorder = new HighlightMuxer(".mp4", path);
                        VideoEncoder ve = new VideoEncoder(playActionRecorder, frameCallback,
                                cameraView.getVideoWidth(),
                                cameraView.getVideoHeight());
                        // Set the watermark
                        if (FantagCapture.instance.getWatermark() != null) {
                            ve.setWatermark(FantagCapture.instance.getWatermark());
                        }
                        // Its own observer: recordingObserver stays the main recording's.
                        RecorderObserver playActionObserver = new RecorderObserver(playActionRecorder, audioCallback);
                        captureSession.addObserver(playActionObserver);
                        // The volume state decides whether audio is enabled on this muxer; prepare
                        // runs before startEncoders.
                        playActionRecorder.setEnabled(volumeButton.isOn());
                        playActionRecorder.prepare();
                        playActionRecorder.startEncoders();
                    }
                } catch (IOException e) {
                    // As in startRecording: the error is posted and the screen stays ready.
                    EventPublisher.instance.postCameraError(new CameraException(CameraException.VideoError, e.getLocalizedMessage()));
                    return;
                }
            } else if (!isRecording) {
                // Outside always-record mode, the main recording is the clip itself, and it starts
                // here if it isn't already running.
                startRecording();
            }

            recordButton.setEnabled(false);
            backButton.setEnabled(false);
            // Show pause button
            pauseButton.setVisibility(View.VISIBLE);
            tapToEndInfoText.setVisibility(View.VISIBLE);
            tapRecordInfoLayout.setVisibility(View.GONE);
            // Timer length in milliseconds: a 30-second play action duration gives 30000.
            // PlayActionTimerListener receives the timer's end.
            recordButton.start(configuration.getPlayactionDuration() * 1000
                    , new PlayActionTimerListener(this));
            // set record button start time
            playActionStartTime = FantagCapture.instance.currentTimeInMillis();
        }
    }

    /**
     * playActionEndTime is set here, at completion; the duration fallbacks subtract
     * playActionStartTime from it.
     */
    public final void completeRecording() {
        playActionEndTime = FantagCapture.instance.currentTimeInMillis();

        // Without always-record, stopIfRecording stops the main recording, and stopRecording keeps
        // that file while play action mode is set; recordingPath then becomes currentPath. With
        // always-record, only the play action muxer is released and the main recording continues.
        if (!configuration.isAlwaysRecord()) {
            stopIfRecording();
            currentPath = recordingPath;
            loadClip(currentPath);
        } else {
            if (playActionRecorder != null) {
                playActionRecorder.release();
                playActionRecorder = null;
                FileUtils.notifyMediaScanner(currentPath, requireContext());
            }
            loadClip(currentPath);
        }
        // Pause recording
        recordButton.pause();
    }

    /**
     * Entering moment mode again only makes sure the main recording runs. Otherwise any recording
     * that isn't always-record is stopped, and the layout animates to the moment constraints over
     * 500 ms. The hint is then coloured from MOMENT to its end, and a recording starts.
     */
    public final void startMomentMode() {
        if (isMomentMode) {
            // already in moment mode nothing to do here.
            if (!isRecording) {
                startRecording();
            }
            return;
        }
        // stop any active recording
        stopIfRecording();


        AutoTransition transition = new AutoTransition();
        transition.setDuration(500);
        TransitionManager.beginDelayedTransition(rootLayout, transition);
        momentConstraints.applyTo(rootLayout);

        updateModeButtons(R.id.moment);

        // update hint text
        String helpText = getString(R.string.tapTocreateMoment);
        int startIdx = helpText.indexOf("MOMENT");
        SpannableStringBuilder highlightBuilder = new SpannableStringBuilder(helpText);
        ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.yellow));
        // The span starts at the first MOMENT in the resource string, so that string is expected
        // to contain the word.
        highlightBuilder.setSpan(fcs, startIdx, helpText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // update duration
        String duration = String.format("(%d seconds)", configuration.getMomentDuration());
        // update ui
        hintText.setText(highlightBuilder);
        durationText.setText(duration);
        tapRecordInfoLayout.setVisibility(View.VISIBLE);
        // Flag updates
        isMomentMode = true;
        // The two mode flags are kept exclusive. applyInitialMode, onPause and the record button
        // read them to choose their behaviour.
        isPlayActionMode = false;

        // start a recording
        if (!isRecording) {
            startRecording();
        }
    }

    /**
     * Unlike moment mode, this starts no recording; outside always-record, the main recording
     * starts on the record tap. Re-entering play action mode does nothing.
     */
    public final void startPlayActionMode() {
        if (isPlayActionMode) {
            // nothing to do
            return;
        }
        // stop any active recording
        stopIfRecording();

        AutoTransition transition = new AutoTransition();
        transition.setDuration(500);
        TransitionManager.beginDelayedTransition(rootLayout, transition);
        playActionConstraints.applyTo(rootLayout);

        updateModeButtons(R.id.playAction);
        // update hint text
        String helpText = getString(R.string.tapToCratePlayAction);
        int indexstart = helpText.indexOf("PLAYACTION");
        SpannableStringBuilder highlightBuilder = new SpannableStringBuilder(helpText);
        ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.yellow));
        highlightBuilder.setSpan(fcs, indexstart, helpText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // formatDuration turns 120 seconds into ( 2 minutes ).
        String duration = String.format("( %s )", formatDuration(configuration.getPlayactionDuration()));
        hintText.setText(highlightBuilder);
        durationText.setText(duration);
        tapRecordInfoLayout.setVisibility(View.VISIBLE);
        tapToEndInfoText.setText(String.format(" Tap to end before %s", formatDuration(configuration.getPlayactionDuration())));
        // Flag updates
        isPlayActionMode = true;
        isMomentMode = false;
    }

    /**
     * Whole minutes are shown as minutes: 120 gives 2 minutes, 60 gives 1 minute, and 90 stays 90
     * seconds. 0 is divisible by 60 and gives 0 minute.
     */
    public final String formatDuration(long durationInSeconds){
        String result = String.format("%d seconds", durationInSeconds);
        if(durationInSeconds % 60 == 0){
            // it divides by 60 and it is minute
            durationInSeconds = durationInSeconds / 60;
            if(durationInSeconds > 1){
                result = String.format("%d minutes", durationInSeconds);
            }
            else{
                result = String.format("%d minute", durationInSeconds);
            }
        }
        return result;
    }

    public final void hidePlayActionConfirm() {
        playActionConfirmView.setVisibility(View.GONE);
        // reset record button
        resetRecordButton();
    }

    /**
     * Colours the tab with the given id yellow and the others white, then hides at most one tab.
     * The moment tab is hidden if moments aren't allowed; otherwise the play action tab is hidden
     * if play actions aren't allowed.
     */
    public final void updateModeButtons(int id) {
        for (TextView button : modeButtons) {
            int color;
            if (button.getId() == id) {
                color =  ContextCompat.getColor(requireContext(), R.color.yellow);
            } else {
                color =  ContextCompat.getColor(requireContext(), R.color.white);
            }
            button.setTextColor(color);
        }
        // hide non-allowed mode button
        Configuration cfg = configuration;
        TextView view = null;
        if (!cfg.isAllowMoment()) {
            view = momentButton;
        } else if (!cfg.isAllowPlayAction()) {
            view = playActionButton;
        }
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * A null status changes nothing. Otherwise the bar restarts at 0 and any earlier progress
     * subscription is disposed, so only the newest upload drives the bar.
     */
    public final void bindUploadStatus(FileUploadStatus status) {
        if (status != null) {
            uploadProgressBar.setProgress(0);
            if (uploadSubscription != null) {
                uploadSubscription.dispose();
            }
            uploadSubscription = status.getUploadProgress()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onUploadProgress);
        }
    }

    /**
     * false only clears the flag; true also re-enables the record button and shows the tap hint.
     */
    public final void setRecording(boolean recording) {
        isRecording = recording;
        // if recording was successful reset record button
        if (recording) {
            recordButton.setEnabled(true);
            tapRecordInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the controls to their idle state after a play action: record and back buttons
     * enabled, timer stopped, and the pause button and end hint hidden.
     */
    public final void resetRecordButton() {
        recordButton.setEnabled(true);
        recordButton.stop();
        backButton.setEnabled(true);
        pauseButton.setVisibility(View.GONE);
        tapRecordInfoLayout.setVisibility(View.VISIBLE);
        tapToEndInfoText.setVisibility(View.GONE);
    }

    /**
     * Opens the tag view for this highlight key; without configured tags it does nothing.
     */
    public final void setupTags(String key) {
        if (hasTags()) {
            List<TagGroup> tags = configuration.getTags();
            tagView.setVisibility(View.VISIBLE);
            tagView.setHighlightKey(key);
            tagView.setTags(tags);
        }
    }

    public boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter and reports false.
        return adapter != null && (BluetoothProfile.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothHeadset.HEADSET));
    }

    /**
     * Opens the main recording: a new file, a HighlightMuxer capped at the configured moment
     * duration, a VideoEncoder on that muxer, and an observer in a newly created CaptureSession.
     * The encoders start before the session runs. Then the chronometer restarts, start_recording
     * is published and the flag is set. An empty path leaves everything unchanged, and an
     * IOException posts a video error and clears the flag.
     */
    public final void startRecording() {
        // Return if is already recording
        if(isRecording) return;

        try {
            // Select a path to save the recorded video to
            String path = FileUtils.createRecordingFile(".mp4");
            if (!TextUtils.isEmpty(path)) {

                if (isBluetoothHeadsetConnected()) {
                    // bluetooth head set?
                    audioManager.startBluetoothSco();
                }

                recordingPath = path;
                recorder = new HighlightMuxer(".mp4", path);
                if (recorder != null){
                    recorder.setMaxDurationSec(configuration.getMomentDuration());
                }
                VideoEncoder ve = new VideoEncoder(recorder, frameCallback,
                        cameraView.getVideoWidth(),
                        cameraView.getVideoHeight());
                // Set the watermark
                if (FantagCapture.instance.getWatermark() != null) {
                    ve.setWatermark(FantagCapture.instance.getWatermark());
                }
                recordingObserver = new RecorderObserver(recorder, audioCallback);
                // Each recording gets a new session, and a play action muxer attached later joins
                // this one.
                captureSession = new CaptureSession();
                captureSession.addObserver(recordingObserver);
                recorder.setEnabled(volumeButton.isOn());
                if (captureSession != null) {
                    captureSession.audioEnabled = volumeButton.isOn();
                }

                // prepare runs before the muxer's encoders are read. Either encoder may be null,
                // and a null encoder is skipped.
                recorder.prepare();
                HighlightMuxer muxer = recorder;
                BaseEncoder videoEncoder = muxer.videoEncoder;
                if (videoEncoder != null) {
                    videoEncoder.startRecording();
                }
                BaseEncoder audioEncoder = muxer.audioEncoder;
                if (audioEncoder != null) {
                    audioEncoder.startRecording();
                }
                captureSession.running = true;
                captureSession.start();

                // Show record button
                recordButton.setVisibility(View.VISIBLE);
                timer.setVisibility(View.VISIBLE);
                // Start timer and post event
                timer.setBase(SystemClock.elapsedRealtime());
                timer.start();
                EventPublisher publisher = EventPublisher.instance;
                HashMap<String, Object> payload = publisher.createEventMap("start_recording");
                EventMessage message = new EventMessage("FantagCaptureEvent", payload);
                publisher.subject.onNext(message);
                // Flag the recording
                setRecording(true);
            }
        } catch (IOException e) {
            EventPublisher.instance.postCameraError(new CameraException(CameraException.VideoError, e.getLocalizedMessage()));
            setRecording(false);
        }
    }

    /**
     * Detaches and releases the main recorder, has the media scanner index the file and publishes
     * stop_recording. It then deletes the file unless it is saved to photos or is a play action
     * clip outside always-record mode. The timer and Bluetooth SCO stop even when no recorder
     * exists, so onPause calls this while idle as well.
     */
    public final void stopRecording() {

        if(recordingObserver != null && captureSession != null){
            captureSession.removeObserver(recordingObserver);
        }

        if (recorder != null) {
            recorder.release();
            FileUtils.notifyMediaScanner(recordingPath, requireContext());
            EventPublisher publisher = EventPublisher.instance;
            HashMap<String, Object> payload = publisher.createEventMap("stop_recording");
            EventMessage message = new EventMessage("FantagCaptureEvent", payload);
            publisher.subject.onNext(message);

            boolean deleteHighlight = true;
            // keep the recording when it is saved to photos or used as a play action clip
            if (configuration.isSaveRecordingToPhotos() || (!configuration.isAlwaysRecord() && isPlayActionMode)) {
                // keep this file
                deleteHighlight = false;
            }
            if (deleteHighlight) {
                FileUtils.deleteFile(recordingPath, requireContext());
            }

            recorder = null;
            setRecording(false);
        }
        // Stop timer
        timer.stop();
        timer.setBase(SystemClock.elapsedRealtime());
        // bluetooth head set?
        if (isBluetoothHeadsetConnected()) {
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * In always-record mode, the main recording survives mode switches; among the shown callers,
     * only onPause stops it.
     */
    public final void stopIfRecording() {
        if (isRecording && !configuration.isAlwaysRecord()) {
            stopRecording();
        }
    }

    /**
     * Every bus event goes to onEvent. The subscription is kept in disposables so that onDestroy
     * can end it.
     */
    public final void subscribeToEvents() {
        Disposable disposable = EventPublisher.instance.subject.subscribe(
                msg -> onEvent(msg));
        disposables.add(disposable);
    }

    /**
     * True only for a non-null, non-empty tag list. It decides whether clips wait for tag metadata
     * before uploading.
     */
    public final boolean hasTags() {
        Configuration cfg = configuration;
        if (cfg != null
                && cfg.getTags() != null
                && !cfg.getTags().isEmpty()) {
            return true;
        }
        return false;
    }

    public void reportError(CameraException err) {
        // post error event
        EventPublisher.instance.postCameraError(err);
    }

    /**
     * Stops following progress and hides the bar. The upload itself is not cancelled here.
     */
    public final void resetUploadProgress() {
        if (uploadSubscription != null) {
            uploadSubscription.dispose();
        }
        progressLayout.setVisibility(View.GONE);
        uploadProgressBar.setProgress(0);
    }

    /**
     * Replaces the hints with the keep/discard view, showing the clip length text.
     */
    public final void showPlayActionConfirm(String duration) {
        tapRecordInfoLayout.setVisibility(View.GONE);
        tapToEndInfoText.setVisibility(View.GONE);
        playActionConfirmView.setVisibility(View.VISIBLE);
        videoDurationText.setText(duration);
    }

    /**
     * The tag view is measured again on every call. The switch to landscape, the button fade and
     * applyInitialMode run only the first time.
     */
    public void enterLandscape() {
        tagView.measure();
        if (isLandscapeLoaded) {
            return;
        }
        portraitView.setVisibility(View.GONE);
        landscapeView.setVisibility(View.VISIBLE);
        recordButton.hideFade();
        recordButton.showFade();
        isLandscapeLoaded = true;
        // post init mode if any
        applyInitialMode();
    }

    /**
     * Runs only once the camera controller is in preview. Always-record mode starts the main
     * recording first. A mode already set is entered again, which for moment makes sure recording
     * runs and for play action does nothing. Otherwise the starting mode comes from the
     * configuration, and the tab of a disallowed mode is hidden.
     */
    public final void applyInitialMode() {

        // post mode
        boolean isSessionStarted = CameraController.getInstance().state == CameraController.State.PREVIEW;
        if (!isSessionStarted) {
            return;
        }

        Configuration configuration = this.configuration;
        if (configuration.isAlwaysRecord()) {
            // segmented recording
            startRecording();
        }
        if (isMomentMode || isPlayActionMode) {
            if (true == isMomentMode) {
                startMomentMode();
            } else if (true == isPlayActionMode) {
                startPlayActionMode();
            }
            // reset record button
            recordButton.hideFade();
            recordButton.showFade();

        } else {
            // With both modes allowed, a configured start mode other than moment or play action
            // selects neither.
            if (configuration.isAllowMoment() && configuration.isAllowPlayAction()) {
                // show root
                rootLayout.setVisibility(View.VISIBLE);
                // set the mode that user wants
                if (configuration.getStartInCameraCaptureMode() == Configuration.CameraCaptureMode.SVCMoment) {
                    startMomentMode();
                } else if (configuration.getStartInCameraCaptureMode() == Configuration.CameraCaptureMode.SVCPlayAction) {
                    startPlayActionMode();
                }
            } else if (!configuration.isAllowPlayAction()) {
                // hide play action button
                playActionButton.setVisibility(View.GONE);
                startMomentMode();
            } else if (!configuration.isAllowMoment()) {
                // hide moment button
                momentButton.setVisibility(View.GONE);
                startPlayActionMode();
            }
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // uploader is set here, after onCreateView; uploadClip skips uploading while it is null.
        uploader = UploadManager.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int orientation = getResources().getConfiguration().orientation;
        // Landscape is entered when the device is landscape or the configuration asks to start in
        // landscape.
        if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE || configuration.isStartInLandscapeMode()) {
            enterLandscape();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, the record button fades back in, matching the hideFade in onPause.
            recordButton.showFade();
        }
    }

    @Override
    public void onPause() {
        // Resets the current mode's controls and the upload bar, and releases any play action
        // muxer before the main recording stops. stopRecording runs unconditionally and deletes
        // the main file under its usual rules, then the record button fades.
        if (isPlayActionMode) {
            resetRecordButton();
        } else if (isMomentMode) {
            // Reset record button
            recordButton.setEnabled(true);
            recordButton.stop();
            backButton.setEnabled(true);
            tapRecordInfoLayout.setVisibility(View.VISIBLE);
        }

        // Hide upload progress
        resetUploadProgress();
        recordButton.stop();

        if (playActionRecorder != null) {
            playActionRecorder.release();
            playActionRecorder = null;
            FileUtils.notifyMediaScanner(currentPath, requireContext());
        }
        // finally stop recording
        stopRecording();

        // Fade the record button
        recordButton.hideFade();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Disposing disposables ends the event-bus subscription made in onCreateView.
        cameraView.resetCameraState();
        if (disposables != null) {
            disposables.dispose();
        }
        super.onDestroy();
    }

    /**
     * These static helpers read a field of the given fragment or forward to one of its methods,
     * without null checks.
     */
    public static FantagButton getRecordButton(CaptureFragment fragment) {
        return fragment.recordButton;
    }

    public static void showTags(CaptureFragment fragment, String key) {
        fragment.setupTags(key);
    }

    /**
     * Returns the path it stored; this momentPath is the one the cancel button checks.
     */
    public static String setMomentPath(CaptureFragment fragment, String path) {
        fragment.momentPath = path;
        return path;
    }

    public static void enterPlayActionMode(CaptureFragment fragment) {
        fragment.startPlayActionMode();
    }

    public static void finishRecording(CaptureFragment fragment) {
        fragment.completeRecording();
    }

    public static void enterMomentMode(CaptureFragment fragment) {
        fragment.startMomentMode();
    }

    public static View getActionLayout(CaptureFragment fragment) {
        return fragment.actionLayout;
    }

    public static RenderSurfaceView getCameraView(CaptureFragment fragment) {
        return fragment.cameraView;
    }

    public static ImageView getBackButton(CaptureFragment fragment) {
        return fragment.backButton;
    }

    public static ViewGroup getTapRecordInfoLayout(CaptureFragment fragment) {
        return fragment.tapRecordInfoLayout;
    }

    public static Map getClipInfos(CaptureFragment fragment) {
        return fragment.clipInfos;
    }

    public static HighlightMuxer getRecorder(CaptureFragment fragment) {
        return fragment.recorder;
    }

    /**
     * Per-clip state held in clipInfos. path comes from prepareClip and metadata from
     * updateClipMetadata, and the upload starts once both are set.
     */
    class ClipInfo {
        public String path;
        public Map<String, ArrayList<String>> metadata;

        public ClipInfo() {}
    }
}
