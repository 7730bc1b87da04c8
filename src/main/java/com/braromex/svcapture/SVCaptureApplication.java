package com.braromex.svcapture;

import android.app.Application;
import android.text.TextUtils;

import com.braromex.svcapture.api.NetworkManager;
import com.braromex.svcapture.repository.FantagManager;
import com.braromex.svcapture.repository.PreferenceManager;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Future;

import live.fantag.fantagcapture.FantagCapture;
import live.fantag.fantagcapture.FantagCaptureListener;

/**
 * The app's Application: reachable from anywhere through getInstance(), and the host of the
 * capture library, which it sets up with the capture token once a user is signed in.
 */
public class SVCaptureApplication extends Application {

    private static final String TAG = "SVCaptureApplication";
    private static SVCaptureApplication instance;

    public static SVCaptureApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Fetches the capture token off the main thread. FantagManager calls initVideoSDK when the
     * token is the first one or its namespace or audience changed.
     */
    public void setupVideoSDK() {
        Completable.fromAction(() -> FantagManager.getInstance().requestToken(false))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, e -> Util.log(TAG, "Capture token request failed", e));
    }

    /**
     * (Re)initialises the capture library with the namespace, token and audience (its API root)
     * that FantagManager holds.
     */
    public void initVideoSDK() {
        FantagManager fantagManager = FantagManager.getInstance();
        FantagCapture.instance.initialize(this, fantagManager.getFantagNameSpace(), fantagManager.getToken(),
                captureListener, fantagManager.getAudience());
    }

    /**
     * True when no base cloud URL is chosen or the chosen one is production.
     */
    public boolean baseCloudURLIsProduction() {
        String url = PreferenceManager.getInstance(this).getOverriddenBaseCloudURL();
        return TextUtils.isEmpty(url) || NetworkManager.PRODUCTION_URL.equals(url);
    }

    private final FantagCaptureListener captureListener = new FantagCaptureListener() {
        /**
         * The library blocks on the result, so the new token is fetched on an I/O thread; a failed
         * fetch completes the Future with an error, which the library treats as no token.
         */
        @Override
        public Future<String> didFailSessionToken(String expiredSessionToken) {
            return Single.fromCallable(() -> FantagManager.getInstance().requestToken(true))
                    .subscribeOn(Schedulers.io())
                    .toFuture();
        }

        @Override
        public void didUploadHighlight(String videoURL) {
            Util.log(TAG, "Highlight uploaded: " + videoURL);
        }

        @Override
        public void didReceiveError(Throwable error) {
            Util.log(TAG, "Capture library error", error);
        }
    };
}
