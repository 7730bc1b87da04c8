package app.camera.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import live.fantag.fantagcapture.camera.RenderSurfaceView;

/**
 * Registers itself on the fragment's lifecycle and passes pause and resume on to the camera
 * view, as a GLSurfaceView needs from its owner: pausing stops its GL thread (and resets the
 * zoom), resuming starts it again.
 */
public class CaptureHandler implements LifecycleEventObserver {

    public final CaptureFragment fragment;

    public CaptureHandler(CaptureFragment fragment) {
        this.fragment = fragment;
        fragment.getLifecycle().addObserver(this);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        RenderSurfaceView cameraView = CaptureFragment.getCameraView(fragment);
        if (cameraView == null) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            cameraView.onResume();
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            cameraView.onPause();
        }
    }
}
