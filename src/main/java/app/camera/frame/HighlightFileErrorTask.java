package app.camera.frame;

import app.camera.util.EventPublisher;
import live.fantag.fantagcapture.camera.CameraException;

/**
 * Reports that the file for the next highlight of a recording could not be created: the host
 * gets the error, and the muxer's listener (if any) a clip time of 0, as for a failed save.
 */
public class HighlightFileErrorTask implements Runnable {

    public final HighlightMuxer muxer;
    public final HighlightMuxer.TimeListener listener;

    public HighlightFileErrorTask(HighlightMuxer muxer, HighlightMuxer.TimeListener listener) {
        this.muxer = muxer;
        this.listener = listener;
    }

    @Override
    public void run() {
        EventPublisher.instance.postCameraError(new CameraException(CameraException.FileSystemError,
                "Can not create a highlight file for " + muxer.outputPath));
        if (listener != null) {
            listener.onTime(0);
        }
    }
}
