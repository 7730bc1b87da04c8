/*
 * An OkHttp interceptor that adds SDK headers to each outgoing request: a user agent built from
 * the SDK version and device info, a JSON:API content type, the device id, and a bearer token when
 * one is set. It reads these values from the SDK singleton on every request, so a token change
 * takes effect on the next call through it.
 */
package app.network;

import android.text.TextUtils;

import java.io.IOException;

import app.camera.util.DeviceInfo;

import live.fantag.fantagcapture.FantagCapture;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        FantagCapture fantagCapture = FantagCapture.instance;
        DeviceInfo deviceInfo = fantagCapture.getDeviceInfo();
        // The user agent is the SDK name and version, then the model and OS version in
        // parentheses, e.g. ".../1.2.0 (ModelX; android/13)".
        String userAgent = "FantagCapture/" + fantagCapture.getSDKversion() + " (" + deviceInfo.model + "; android/" + deviceInfo.os.version + ")";
        Request originalRequest = chain.request();
        // Request customization: add request headers
        Request.Builder requestBuilder;
        if (originalRequest.body() != null) {
            originalRequest.body().contentType();
        }
        // User-Agent is removed before being added, so only one value is sent. Content-Type and
        // the device id are appended, so any value already on the request stays alongside them.
        requestBuilder = originalRequest.newBuilder()
                .removeHeader("User-Agent")
                .addHeader("User-Agent", userAgent)
                .addHeader("Content-Type", "application/vnd.api+json")
                .addHeader("X-Fantag-DeviceId", deviceInfo.deviceId);

        String token = FantagCapture.instance.getToken();
        // isEmpty covers both a null and an empty token, and either one leaves the request without
        // an Authorization header.
        if (!TextUtils.isEmpty(token)) {
            requestBuilder.addHeader("Authorization", "Bearer " + token);
        }
        Request request = requestBuilder.build();
        return chain.proceed(request);
    }
}
