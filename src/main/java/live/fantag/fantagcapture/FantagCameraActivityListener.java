/*
 * Camera-screen callbacks that FantagCapture forwards from capture events, each only while a
 * listener is registered.
 */
package live.fantag.fantagcapture;

import live.fantag.fantagcapture.config.Configuration;

public interface FantagCameraActivityListener {

    void didCreateHighlight(String fileURL, Configuration.CameraCaptureMode cameraCaptureMode);

    void didStartRecording();

    void didStopRecording();

    void didPressBackButton();

    void didPressCancelButton();

}
