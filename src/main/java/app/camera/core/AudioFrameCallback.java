package app.camera.core;

import app.camera.frame.BaseEncoder;
import app.camera.frame.CaptureSession;
import app.camera.frame.RecorderObserver;

/**
 * Follows the audio encoders of the fragment's recordings. A stopped one leaves the capture
 * session, which stops reading the microphone once no encoder is left.
 */
public class AudioFrameCallback implements BaseEncoder.EncoderCallback {

    public final CaptureFragment fragment;

    public AudioFrameCallback(CaptureFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Nothing to hand over: the capture session feeds the encoder once it is recording.
     */
    @Override
    public void onPrepared(BaseEncoder encoder) {
    }

    @Override
    public void onStopped(BaseEncoder encoder) {
        CaptureSession session = fragment.captureSession;
        if (session != null && encoder instanceof RecorderObserver) {
            session.removeObserver((RecorderObserver) encoder);
        }
    }
}
