/*
 * Holds the Fantag video-service credentials in one process-wide instance and refreshes them from
 * the backend. requestToken first checks login through PreferenceManager. It then calls the token
 * endpoint synchronously and writes the webhook secret, namespace, token, audience and environment
 * into the shared fields. It re-initialises the video SDK when the token was empty or the
 * namespace or audience changed, so the getters return the server's latest values after a
 * successful call. requestVideos returns the video list as an Observable that runs on the IO
 * scheduler and delivers on the main thread.
 */
package com.braromex.svcapture.repository;

import android.text.TextUtils;

import com.braromex.svcapture.SVCaptureApplication;
import com.braromex.svcapture.Util;
import com.braromex.svcapture.api.NetworkManager;
import com.braromex.svcapture.model.FantagError;
import com.braromex.svcapture.model.TokenResponse;
import com.braromex.svcapture.model.Video;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class FantagManager {
    /**
     * Volatile so that the double-checked lock in getInstance never publishes a partly constructed
     * instance to another thread.
     */
    private static volatile FantagManager INSTANCE;

    /**
     * Each credential starts as an empty string and changes only through its setter. A setter
     * given null stores null, which requestToken maps back to an empty string before comparing.
     */
    private String fantagToken = "";
    private String fantagNamespace = "";
    private String fantagAudience = "";
    private String webhookSecret = "";
    private String cloudEnvironment = "";

    private FantagManager(){ }

    /**
     * Created lazily on first call. The second null check inside the lock stops two threads that
     * both saw null from each creating an instance.
     */
    public static FantagManager getInstance(){
        if(INSTANCE == null){
            synchronized (FantagManager.class){
                if(INSTANCE == null){
                    INSTANCE = new FantagManager();
                }
            }
        }
        return INSTANCE;
    }

    public void setNameSpace(String nameSpace) {
        this.fantagNamespace = nameSpace;
    }

    public void setFantagToken(String token) {
        this.fantagToken = token;
    }

    public void setFantagWebhookSecret(String webhookSecret) {
        this.webhookSecret = webhookSecret;
    }

    public void setCloudEnvironment(String cloudEnvironment) {
        this.cloudEnvironment = cloudEnvironment;
    }

    public void setAudience(String audience) {
        this.fantagAudience = audience;
    }

    public String getToken() {
        return fantagToken;
    }

    public String getFantagNameSpace() {
        return fantagNamespace;
    }

    public String getWebhookSecret() {
        return webhookSecret;
    }

    public String getCloudEnvironment() {
        return cloudEnvironment;
    }

    public String getAudience() {
        return fantagAudience;
    }

    /**
     * Blocks the calling thread on the network call, so it must run off the main thread. force is
     * sent as 1 or 0. It throws FantagError before any request when no user name is stored. It
     * returns the new token on a successful response, and null on an unsuccessful response or an
     * IOException.
     */
    public String requestToken(final boolean force) {

        String token = getToken();
        if(token == null) {
            token = "";
        }
        String audience = getAudience();
        if(audience == null) {
            audience = "";
        }
        String namespace = getFantagNameSpace();
        if(namespace == null)  {
            namespace= "";
        }

        // These snapshots are taken before the response overwrites the fields. The check below
        // compares against them to decide whether the video SDK needs re-initialising.
        final String previousToken = token;
        final String previousAudience = audience;
        final String previousNamespace = namespace;

        if (!PreferenceManager.getInstance(SVCaptureApplication.getInstance()).isUserLoggedIn()) {
            throw new FantagError("User is not logged in.");
        }

        Response<TokenResponse> fantagTokenResponse = null;
        try {
            fantagTokenResponse = NetworkManager.getInstance().getApiService().fetchToken(force ? 1 : 0).execute();

            if (fantagTokenResponse.isSuccessful()) {
                TokenResponse tokenResponse = fantagTokenResponse.body();
                setFantagWebhookSecret(tokenResponse.getWebhook_secret());
                setNameSpace(tokenResponse.getFantag_namespace());
                setFantagToken(tokenResponse.getFantag_token());
                String tmpAudience = tokenResponse.getAudience();
                // A null or empty audience falls back to a fixed default URL, and a missing
                // environment falls back to "production", so neither getter is empty after a
                // successful response.
                setAudience(TextUtils.isEmpty(tmpAudience) ? "https://api.fantag.io/": tmpAudience);
                String tmpEnv = tokenResponse.getEnvironment();
                setCloudEnvironment(TextUtils.isEmpty(tmpEnv)? "production": tmpEnv);

                // Example: on the first call the previous token is "", so the SDK is initialised
                // even if namespace and audience match. On a later call where only the token
                // differs, no re-initialisation happens.
                if (previousToken.length() < 1 ||
                        !TextUtils.equals(previousNamespace, getFantagNameSpace()) ||
                        !TextUtils.equals(previousAudience, getAudience())) {
                    // new video SDK parameters
                    SVCaptureApplication.getInstance().initVideoSDK();
                }

                return fantagTokenResponse.body().getFantag_token();
            }
        } catch (IOException e) {
            Util.log("FantagManager", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Nothing is requested until a caller subscribes, and each subscription issues its own
     * request.
     */
    public Observable<List<Video>> requestVideos(){
        return NetworkManager.getInstance().getApiService().fetchVideos().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
