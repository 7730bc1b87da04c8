package app.camera.core;

import android.opengl.EGL14;

import app.camera.frame.VideoEncoder;

import live.fantag.fantagcapture.camera.RenderSurfaceView;

/**
 * Queued on the preview's GL thread by RenderSurfaceView.setVideoEncoder: points the encoder's
 * RenderThread at the preview frame texture, sharing this thread's context, with the encoder's
 * input surface as its window, then adds the encoder to the renderer's overlays, which are fed
 * every second frame. VideoFrameCallback takes it off again when it stops. An encoder released
 * before this runs (no RenderThread left) is not added, nor one whose codec gave no input surface
 * (a host without a real encoder, such as Robolectric): there is nothing to draw into.
 */
public class EncoderTask implements Runnable {
    public final RenderSurfaceView view;
    public final VideoEncoder encoder;

    public EncoderTask(RenderSurfaceView view, VideoEncoder encoder) {
        this.view = view;
        this.encoder = encoder;
    }

    @Override
    public void run() {
        GLRenderer renderer = view.getRenderer();
        // The renderer's lock keeps onDrawFrame from iterating the overlays meanwhile.
        synchronized (renderer) {
            if (encoder.renderer != null && encoder.inputSurface != null) {
                // The last argument becomes EglCore's recordable flag, which an encoder's input
                // surface needs. setWindow returns once the RenderThread has set up GL.
                encoder.renderer.setWindow(EGL14.eglGetCurrentContext(), renderer.previewTextureId,
                        encoder.inputSurface, true);
                renderer.overlays.add(encoder);
            }
        }
    }
}
