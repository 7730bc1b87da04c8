package app.camera.core;

import android.text.TextUtils;
import android.view.View;

import app.camera.frame.HighlightMuxer;
import app.camera.util.EventPublisher;

import live.fantag.fantagcapture.config.Configuration;
import live.fantag.fantagcapture.util.FileUtils;
import live.fantag.fantagcapture.view.FantagButton;

/**
 * Ends a moment when the record button's lead-out has run: the last seconds of the running
 * recording become a highlight file, the host hears of it, and the clip waits for its tags or
 * goes to upload. The record button is ready again once the clip is handed on (after tagging
 * when tags are configured).
 */
public class MomentTimerListener implements FantagButton.FinishListener {

    public final CaptureFragment fragment;

    public MomentTimerListener(CaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFinished() {
        HighlightMuxer recorder = CaptureFragment.getRecorder(fragment);
        if (recorder == null) {
            // Nothing is recording, so there is nothing to save.
            fragment.resetRecordButton();
            return;
        }
        if (TextUtils.isEmpty(recorder.highlightPath)) {
            // The first moment of a recording; later ones get the file scheduleTasks prepares.
            recorder.highlightPath = FileUtils.createHighlightFile("moment", ".mp4");
        }
        String path = CaptureFragment.setMomentPath(fragment, recorder.highlightPath);
        long clipTimeUs = recorder.saveHighlight();
        recorder.scheduleTasks();

        CaptureFragment.getBackButton(fragment).setEnabled(true);
        CaptureFragment.getTapRecordInfoLayout(fragment).setVisibility(View.VISIBLE);
        if (clipTimeUs <= 0) {
            // No key frame stored yet, or the file failed (already reported).
            CaptureFragment.getRecordButton(fragment).setEnabled(true);
            return;
        }
        FileUtils.notifyMediaScanner(path, fragment.requireContext());

        // The file name is the clip's key, as in loadClip.
        String key = path.substring(path.lastIndexOf('/') + 1);
        CaptureFragment.getClipInfos(fragment).put(key, fragment.new ClipInfo());
        EventPublisher.instance.notifyHighlightCreated(path, Configuration.CameraCaptureMode.SVCMoment);
        if (fragment.hasTags()) {
            CaptureFragment.showTags(fragment, key);
        }
        fragment.prepareClip(key, true, path, Configuration.CameraCaptureMode.SVCMoment);
    }
}
