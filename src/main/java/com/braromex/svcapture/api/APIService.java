/*
 * Declares the backend endpoints as a Retrofit interface, and Retrofit builds the implementation
 * at run time. All methods but one return RxJava Observables that emit the parsed body. Paths that
 * start with a slash resolve against the host root, while the others resolve against the base
 * URL's own path.
 */
package com.braromex.svcapture.api;

import com.braromex.svcapture.model.AVConfiguration;
import com.braromex.svcapture.model.SVGameResponse;
import com.braromex.svcapture.model.TokenResponse;
import com.braromex.svcapture.model.UserResponse;
import com.braromex.svcapture.model.Video;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface APIService {
    @GET("api/fantag_videos")
    @Headers("Content-Type: application/json")
    Observable<List<Video>> fetchVideos();

    @FormUrlEncoded
    @POST("/api/users/authenticate")
    Observable<UserResponse> login(@Field("login") String login, @Field("password") String password);

    @GET("/api/av/configuration")
    Observable<AVConfiguration> loadAVConfiguration();

    /**
     * The fixed query string stays in the path, and the interceptor appends its own parameters
     * after it.
     */
    @GET("/api/games/for_scoring?for_producer=1&api_version=1")
    Observable<SVGameResponse> fetchGames();

    /**
     * This is the only method that returns a Call, so the caller must execute or enqueue it
     * itself. force_new is sent as an int query value.
     */
    @GET("api/moments/token")
    Call<TokenResponse> fetchToken(@Query("force_new") int forceNew);

    @GET("api/fantag_videos/token")
    Observable<TokenResponse> fetchTokenAsync(@Query("force_new") int forceNew);
}
