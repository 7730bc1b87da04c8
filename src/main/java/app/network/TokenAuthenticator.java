/*
 * Answers HTTP 401 responses for OkHttp by getting a new session token from the SDK and retrying
 * the request once with it. The retried request carries canRetry set to false, so a second 401
 * makes authenticate return null, and OkHttp then hands that 401 to the caller. Fetching the token
 * blocks the OkHttp thread on a Future.
 */
package app.network;

import android.text.TextUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import app.camera.util.EventPublisher;

import live.fantag.fantagcapture.FantagCapture;
import live.fantag.fantagcapture.camera.CameraException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

    public class TokenAuthenticator implements Authenticator {

    @Override
    public Request authenticate(Route route, Response response) {
        // Returning null tells OkHttp not to retry, so any other status passes through unchanged.
        if (response.code() != 401) {
            return null;
        }
        String canRetry = response.request().header("canRetry");
        // A missing header allows a retry; only an explicit "false" stops it
        boolean retry = TextUtils.isEmpty(canRetry) || Boolean.valueOf(canRetry);
        if(!retry){
            return null;
        }

        // A null future means no token source is available; that case posts an SDK error instead
        // of retrying.
        Future<String> tokenFuture = FantagCapture.instance.onSessionTokenFailed();

        if (tokenFuture != null) {
            try {
                // get() waits with no timeout until the token is supplied or the future fails.
                String updatedToken = tokenFuture.get();
                if (TextUtils.isEmpty(updatedToken)) {
                    return null;
                }

                // The new token is stored so that later requests pick it up in the header
                // interceptor. The old Authorization header is removed first, so only the new one
                // is sent.
                FantagCapture.instance.setAuthToken(updatedToken);
                return response.request().newBuilder()
                        .removeHeader("Authorization")
                        .addHeader("Authorization", "Bearer " + updatedToken)
                        .addHeader("canRetry", "false")
                        .build();
            } catch (ExecutionException | InterruptedException e) {
                return null;
            }
        } else {
            EventPublisher.instance.postSdkError(new CameraException(CameraException.UploadError,
                    "No authenticator found to handel HTTP 401"));
            return null;
        }
    }
}
