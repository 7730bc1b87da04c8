package com.braromex.svcapture.api;

import android.text.TextUtils;

import com.braromex.svcapture.SVCaptureApplication;
import com.braromex.svcapture.repository.PreferenceManager;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the Retrofit client of the cloud API, on the overridden base cloud URL when one is stored,
 * else on production.
 */
public class NetworkManager {

    /**
     * The first of the sign-in screen's servers, in the form the server choice stores.
     */
    public static final String PRODUCTION_URL = "https://app.capture-cloud.example";

    private static volatile NetworkManager INSTANCE;
    private APIService apiService;

    private NetworkManager() {
        configureRetrofit();
    }

    public static NetworkManager getInstance() {
        if (INSTANCE == null) {
            synchronized (NetworkManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NetworkManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Rebuilds the client from the stored base cloud URL, so a new server choice takes effect.
     */
    public void configureRetrofit() {
        String baseUrl = PreferenceManager.getInstance(SVCaptureApplication.getInstance()).getOverriddenBaseCloudURL();
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = PRODUCTION_URL;
        }
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new UrlInterceptor()).build();
        apiService = new Retrofit.Builder()
                // Retrofit needs the trailing slash to resolve the relative paths of APIService.
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(APIService.class);
    }

    public APIService getApiService() {
        return apiService;
    }
}
