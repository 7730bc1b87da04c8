/*
 * Creates a video record on the server, asks the server for an upload address for that record, and
 * then streams the local file to that address, all as one Observable chain built by upload. Each
 * stage emits a progress update on progressSubject: 10 after the record is created, 10 again once
 * the address arrives, then the running percentage of bytes sent. The id from the first response
 * is stored in videoId, so every later update carries it. The file transfer is a blocking
 * HttpURLConnection call that uploadAsync wraps into an Observable, which emits the response body
 * once and then completes.
 */
package app.upload;

import app.camera.core.DisplayUtils;
import app.upload.db.VideoUpload;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.BehaviorSubject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import live.fantag.fantagcapture.FantagCapture;
import live.fantag.fantagcapture.uploader.model.ApiRequest;
import live.fantag.fantagcapture.uploader.model.CreateVideoRequest;
import live.fantag.fantagcapture.uploader.model.VideoAttributes;
import live.fantag.fantagcapture.uploader.model.VideoUploadProgressUpdate;
import live.fantag.fantagcapture.uploader.model.VideoUrlResponse;
import live.fantag.fantagcapture.util.FileUtils;

/**
 * Helps uploading recorded video
 */
public class VideoUploader {
    /**
     * Being a BehaviorSubject, it hands each new observer the latest update as well as all later
     * ones.
     */
    public BehaviorSubject<VideoUploadProgressUpdate> progressSubject = BehaviorSubject.create();
    /**
     * Set from the create-video response before the first progress update is emitted; fileName and
     * videoId are overwritten by each call to upload, so updates reflect the most recent call.
     */
    public String videoId;
    public String fileName;

    /**
     * Second stage: it writes the new record's id into videoUpload.uploadId, which is the caller's
     * object, and then requests an upload address for that id and the file's name. A null response
     * or null data throws here, and inside flatMap that ends the chain with onError.
     */
    private ObservableSource<ApiRequest<VideoUrlResponse>> requestUploadUrl(VideoUpload videoUpload, ApiRequest<CreateVideoRequest> response) {
        if (response == null || response.getData() == null) {
            throw new IllegalArgumentException("No video Id found");
        }
        videoUpload.uploadId = response.getData().getId();
        videoId = videoUpload.uploadId;
        progressSubject.onNext(progressUpdate(10));
        return DisplayUtils.getApi().getUploadUrl(FantagCapture.instance.getNameSpace(), response.getData().getId(), FileUtils.getFileName(videoUpload.filePath));
    }

    /**
     * Third stage: it passes the address, HTTP method and extra headers supplied by the server to
     * uploadAsync, and emits 10 again without advancing the figure.
     */
    private ObservableSource<String> uploadToUrl(VideoUpload videoUpload, ApiRequest<VideoUrlResponse> response) {
        progressSubject.onNext(progressUpdate(10));
        VideoUrlResponse.VideoUrlAttributes attributes = response.getData().attributes;
        return uploadAsync(attributes.url, attributes.httpMethod, attributes.headers, videoUpload.filePath);
    }

    /**
     * Start to create new video data and upload video files to server
     *
     * @param videoUpload Upload item
     * @return an {@link io.reactivex.Observable} which emits a String response
     */
    public Observable<String> upload(VideoUpload videoUpload) {
        // Recorded first, so every progress update from this call names the file.
        fileName = FileUtils.getFileName(videoUpload.filePath);
        double[] loc = videoUpload.locationCoordinates;
        VideoAttributes.VideoLocation videoLocation = null;
        // Coordinates are optional; without them the request carries a null location.
        if (loc != null) {
            videoLocation = new VideoAttributes.VideoLocation(loc, "Point");
        }
        VideoAttributes.VideoMetaData videoMetaData = new VideoAttributes.VideoMetaData(videoUpload.getMetaData());
        // durationSeconds is converted to milliseconds, so 12 seconds becomes 12000.
        VideoAttributes videoAttributes = new VideoAttributes(videoUpload.durationSeconds * 1000, videoUpload.startTime, videoLocation, null, videoMetaData);
        CreateVideoRequest video = new CreateVideoRequest("videos", null, videoAttributes);
        ApiRequest<CreateVideoRequest> request = new ApiRequest<>(video);

        // Each flatMap starts only after the previous request emits, so the three network steps
        // run strictly in order and an error at any step skips the rest.
        return DisplayUtils.getApi().createVideo(FantagCapture.instance.getNameSpace(), request)
                .flatMap(response -> requestUploadUrl(videoUpload, response))
                .flatMap(response -> uploadToUrl(videoUpload, response));
    }

    /**
     * Delivers the result of the blocking upload as a single item followed by completion.
     * tryOnError drops a failure that arrives after the subscriber has disposed, instead of
     * sending it to the global RxJava error handler.
     */
    private void emitUpload(final String url, final String filePath, final Map headerInfo, final String method, ObservableEmitter<String> emitter) {
        try {
            emitter.onNext(uploadFile(url, filePath, headerInfo, method));
            emitter.onComplete();
        } catch (Throwable t) {
            emitter.tryOnError(t);
        }
    }

    /**
     * Uploads the file to the given URL and returns the response body
     *
     * @param apiEndPoint URL to upload to
     * @return response body
     * @throws IOException the exception
     */
    public final String uploadFile(String apiEndPoint, String filePath, Map<String, String> headers, String method) throws IOException {
        HttpURLConnection connection = null;
        FileInputStream inputStream = null;
        String boundary = "----***----";
        String twoHyphens = "--";
        String lineEnd = "\n";
        try {
            URL uploadUrl = new URL(apiEndPoint);
            connection = (HttpURLConnection) uploadUrl.openConnection();
            connection.setDoOutput(true);
            // Streams the body in chunks of the default size, which any value of zero or less
            // selects, so the file is not held in memory and no Content-Length is needed.
            connection.setChunkedStreamingMode(-1);
            connection.setRequestMethod(method);
            connection.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The server's headers are applied after the content type with setRequestProperty, so
            // a header with the same name replaces it.
            if (null != headers && !headers.isEmpty()) {
                for (String headerName : headers.keySet()) {
                    connection.setRequestProperty(headerName, headers.get(headerName));
                }
            }
            File file = new File(filePath);
            OutputStream outputStream = connection.getOutputStream();
            // The writer and the raw stream share one output; the writer is flushed around the raw
            // writes so that its text and the file bytes go out in the order they were written.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
            inputStream = new FileInputStream(file);
            writer.write(lineEnd + "\n" + twoHyphens + boundary + lineEnd);
            writer.flush(); // the start line goes out before the file bytes
            final long totalLength = file.length();
            long uploadedLength = 0;
            int currentBytesRead;
            byte[] buffer = new byte[1024];
            // Copy the file to the connection and report progress
            while ((currentBytesRead = inputStream.read(buffer)) != -1) {
                uploadedLength += currentBytesRead;
                // Percentage of bytes read so far, computed as a float and then truncated: a
                // 2500-byte file read in 1024-byte blocks reports 40, 81 and then 100.
                int progress = (int) ((float) uploadedLength / totalLength * 100F);
                progressSubject.onNext(progressUpdate(progress));
                outputStream.write(buffer, 0, currentBytesRead);
            }
            inputStream.close();
            outputStream.flush();
            // The closing boundary follows the file bytes through the writer, so the raw stream is
            // flushed first to keep that order.
            writer.write("\n" + twoHyphens + boundary + twoHyphens + "\n");
            writer.flush();
            writer.close();
            outputStream.close();
            int responseCode = connection.getResponseCode();
            // Only 200 and 201 count as success; any other code becomes an IOException, which
            // emitUpload turns into onError.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();
                // Lines are joined without separators, so a multi-line body comes back as one
                // line.
                while ((inputLine = in.readLine()) != null)
                    response.append(inputLine);
                return response.toString();
            } else {
                throw new IOException("Fail to upload. HTTP Code :" + responseCode);
            }

        } finally {
            // The file and the connection are released on both success and failure.
            if (null != inputStream)
                inputStream.close();
            if (null != connection)
                connection.disconnect();
        }
    }

    /**
     * Built from the current fileName and videoId, so its contents depend on how far upload has
     * progressed.
     */
    public final VideoUploadProgressUpdate progressUpdate(int percentage) {
        return new VideoUploadProgressUpdate(fileName, videoId, percentage);
    }

    public final Observable<String> uploadAsync(final String uploadUrl, final String uploadMethod,
                                                final Map<String, String> headerInfo, final String filePath) {
        // Observable.create runs the blocking upload on whichever thread subscribes; delay then
        // re-emits the result and the completion 100 ms later on the computation scheduler.
        return Observable.<String>create(emitter -> emitUpload(uploadUrl, filePath, headerInfo, uploadMethod, emitter))
                .delay(100, TimeUnit.MILLISECONDS);
    }

}
