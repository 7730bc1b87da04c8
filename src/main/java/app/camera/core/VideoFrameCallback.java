package app.camera.core;

import app.camera.frame.BaseEncoder;
import app.camera.frame.VideoEncoder;

import live.fantag.fantagcapture.camera.RenderSurfaceView;

/**
 * Hands each prepared video encoder to the camera view, whose renderer then draws the camera
 * frames into it, and takes it off the renderer once it has stopped.
 */
public class VideoFrameCallback implements BaseEncoder.EncoderCallback {

    public final CaptureFragment fragment;

    public VideoFrameCallback(CaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPrepared(BaseEncoder encoder) {
        RenderSurfaceView view = CaptureFragment.getCameraView(fragment);
        if (view != null && encoder instanceof VideoEncoder) {
            view.setVideoEncoder((VideoEncoder) encoder);
        }
    }

    /**
     * Runs on the encoder's thread; the renderer's lock keeps this apart from a frame being
     * encoded.
     */
    @Override
    public void onStopped(BaseEncoder encoder) {
        RenderSurfaceView view = CaptureFragment.getCameraView(fragment);
        if (view != null) {
            GLRenderer renderer = view.getRenderer();
            synchronized (renderer) {
                renderer.overlays.remove(encoder);
            }
        }
    }
}
