/*
 * An OkHttp interceptor that rewrites each outgoing request before passing it on. It appends fixed
 * app, version, platform, key and install_id query parameters. It signs the original method and
 * path with a fresh nonce and sends the signature and nonce as headers. When a user name is
 * stored, it also adds Basic authorization. Preferences are read from the application-wide
 * PreferenceManager on every call, so a change in stored credentials affects the next request.
 */
package com.braromex.svcapture.api;

import android.text.TextUtils;
import android.util.Base64;

import com.braromex.svcapture.SVCaptureApplication;
import com.braromex.svcapture.Util;
import com.braromex.svcapture.repository.PreferenceManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UrlInterceptor implements Interceptor {

    /**
     * One generator is shared by all requests, and each nonce is a decimal string from 0 to
     * 9999998.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        String apiKey = "YOUR_API_KEY";

        // The install_id is made once and kept in the preferences, so it names the installation.
        HttpUrl url = original.url().newBuilder()
                .addQueryParameter("app", "com.braromex.svcapture")
                .addQueryParameter("app_version", "1.2.0")
                .addQueryParameter("app_platform", "android")
                .addQueryParameter("api_key", apiKey)
                .addQueryParameter("install_id", PreferenceManager.getInstance(SVCaptureApplication.getInstance()).getInstallId())
                .build();

        Request.Builder requestBuilder = original.newBuilder().url(url);

        // API-Authorization
        String nonce = String.format("%d", NONCE_RANDOM.nextInt(9999999));
        // The nonce is part of the signed string, so it is sent in its own header next to the
        // signature.
        String API_AUTH = getAPI_AuthorizationKey(original, nonce);
        // When signing throws, the helper returns null; both headers are then skipped, but the
        // request still proceeds.
        if (!TextUtils.isEmpty(API_AUTH)) {

            requestBuilder.addHeader("API-Authorization", API_AUTH);
            requestBuilder.addHeader("nonce", nonce);

        }

        // Basic Auth
        final PreferenceManager preferenceManager = PreferenceManager.getInstance(SVCaptureApplication.getInstance());
        // Credentials are sent only when a user name is stored. The password is formatted as is,
        // so "user" with a null password encodes "user:null".
        if (!TextUtils.isEmpty(preferenceManager.getUserName())) {
            requestBuilder.addHeader("Authorization",
                    String.format("Basic %s", Base64.encodeToString(String.format("%s:%s", preferenceManager.getUserName(), preferenceManager.getPassword()).getBytes("UTF-8"), Base64.NO_WRAP))
            );
        }

        Request request = requestBuilder.build();
        return chain.proceed(request);
    }

    /**
     * Joins the method, path, key and nonce with commas, for example
     * "POST,/api/users/authenticate,<key>,123". It passes that string and the secret to
     * Util.hmacSha1 and returns the result. If any of the three checked exceptions is thrown, it
     * prints the stack trace and returns null.
     */
    private String getAPI_AuthorizationKey(Request request, String nonce) {

        URL url = request.url().url();
        // getPath excludes the query string, so query parameters such as for_producer never enter
        // the signed string.
        String pathComponent = url.getPath();

        String apiKey = "YOUR_API_KEY";
        String secretKey = "YOUR_SECRET_KEY";

        String key = String.format("%s,%s,%s,%s", request.method(), pathComponent, apiKey, nonce);
        try {
            return Util.hmacSha1(key, secretKey);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return null;
    }
}
