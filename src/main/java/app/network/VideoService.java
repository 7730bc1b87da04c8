/*
 * A Retrofit interface that declares the video API calls: create a video in a namespace, get an
 * upload URL for one of its files, delete the video, and report events and errors. Each call
 * returns an RxJava Observable, so the request is made when the Observable is subscribed. Most
 * calls wrap their bodies in ApiRequest; the two report calls use their own models and a raw body.
 */
package app.network;

import io.reactivex.Observable;

import live.fantag.fantagcapture.uploader.model.APICameraLaunchModel;
import live.fantag.fantagcapture.uploader.model.ApiErrorRequest;
import live.fantag.fantagcapture.uploader.model.ApiRequest;
import live.fantag.fantagcapture.uploader.model.CreateVideoRequest;
import live.fantag.fantagcapture.uploader.model.VideoUrlResponse;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface VideoService {

    /**
     * A leading slash makes Retrofit resolve the path from the host root, dropping any path in the
     * base URL.
     */
    @POST("/namespaces/{namespaceId}/videos")
    Observable<ApiRequest<CreateVideoRequest>> createVideo(@Path("namespaceId") String namespaceId,
                                                           @Body ApiRequest<CreateVideoRequest> request);

    /**
     * Retrofit URL-encodes each path value, so a filename with special characters stays a single
     * segment.
     */
    @GET("/namespaces/{namespaceId}/videos/{videoId}/upload-urls/{filename}")
    Observable<ApiRequest<VideoUrlResponse>> getUploadUrl(@Path("namespaceId") String namespaceId,
                                                          @Path("videoId") String videoId,
                                                          @Path("filename") String filename);

    /**
     * The delete response is parsed into the same wrapper type that createVideo returns.
     */
    @DELETE("/namespaces/{namespaceId}/videos/{videoId}")
    Observable<ApiRequest<CreateVideoRequest>> deleteVideo(@Path("namespaceId") String namespaceId,
                                                           @Path("videoId") String videoId);

    /**
     * With no leading slash, this path resolves relative to the base URL's path, unlike the three
     * calls above.
     */
    @POST("namespaces/{namespaceId}/report/events")
    Observable<APICameraLaunchModel> reportEvent(@Path("namespaceId") String namespaceId,
                                                 @Body APICameraLaunchModel request);

    /**
     * The error report returns the raw ResponseBody unparsed.
     */
    @POST("namespaces/{namespaceId}/report/errors")
    Observable<ResponseBody> reportError(@Path("namespaceId") String namespaceId,
                                         @Body ApiErrorRequest request);
}
