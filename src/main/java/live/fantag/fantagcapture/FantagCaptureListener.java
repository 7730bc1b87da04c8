/*
 * Declares callbacks for an uploaded video URL and errors, with expired session tokens answered
 * through a Future.
 */
package live.fantag.fantagcapture;

import java.util.concurrent.Future;

public interface FantagCaptureListener {

    Future<String> didFailSessionToken(String expiredSessionToken);

    void didUploadHighlight(String videoURL);

    void didReceiveError(Throwable error);

}
