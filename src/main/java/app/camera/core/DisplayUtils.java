package app.camera.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import app.camera.core.exception.CameraStartException;
import app.camera.core.exception.NoCameraException;
import app.camera.core.exception.PermissionException;

import java.util.ArrayList;
import java.util.List;

import android.text.TextUtils;

import app.network.HeaderInterceptor;
import app.network.RetryInterceptor;
import app.network.TokenAuthenticator;
import app.network.VideoService;
import app.upload.convert.JsonConverterFactory;

import io.reactivex.schedulers.Schedulers;

import live.fantag.fantagcapture.FantagCapture;
import live.fantag.fantagcapture.uploader.model.ApiErrorRequest;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Static helpers of the capture library: display units and camera set-up, and the capture
 * service calls.
 */
public class DisplayUtils {

    // ---- display and camera ----

    /** dp in whole pixels of the context's screen. */
    public static int dp(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** Same as dp. */
    public static int dpToPx(float dp, Context context) {
        return dp(dp, context);
    }

    /** A new 4x4 identity matrix. */
    public static float[] createMatrix() {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        return matrix;
    }

    public static void ensureCameraAvailable(Context context) throws PermissionException, NoCameraException {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new PermissionException("Camera permission not granted");
        }
        if (Camera.getNumberOfCameras() == 0) {
            throw new NoCameraException("No camera found");
        }
    }

    /**
     * The cameras facing the asked way, in id order, or every camera when none does. Front
     * cameras are marked mirrored.
     */
    public static List<CameraInfo> findCameraInfos(boolean backFacing) {
        int wanted = backFacing ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        List<CameraInfo> facing = new ArrayList<>();
        List<CameraInfo> all = new ArrayList<>();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.CameraInfo ci = new Camera.CameraInfo();
            Camera.getCameraInfo(id, ci);
            CameraInfo info = new CameraInfo(id, ci.orientation);
            info.mirrored = ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            all.add(info);
            if (ci.facing == wanted) {
                facing.add(info);
            }
        }
        return facing.isEmpty() ? all : facing;
    }

    /**
     * Sets the preview size nearest the config's, the fps range holding config.fps with the
     * highest minimum, auto focus when focus is by touch (else continuous video where offered) and the
     * display orientation. The preview size as displayed (turned for 90 and 270 degrees) becomes
     * info's width and height: the frame size the renderers and encoders use.
     */
    public static void configureCamera(Camera camera, CameraInfo info, boolean autoFocus, CameraConfig config) throws CameraStartException {
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = params.getPreviewSize();
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size s : params.getSupportedPreviewSizes()) {
            int diff = Math.abs(s.width - config.width) + Math.abs(s.height - config.height);
            if (diff < bestDiff) {
                bestDiff = diff;
                size = s;
            }
        }
        params.setPreviewSize(size.width, size.height);

        int fps = config.fps * 1000;
        int[] range = null;
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        for (int i = 0; ranges != null && i < ranges.size(); i++) {
            int[] r = ranges.get(i);
            if (r[0] <= fps && fps <= r[1] && (range == null || r[0] > range[0])) {
                range = r;
            }
        }
        if (range != null) {
            params.setPreviewFpsRange(range[0], range[1]);
        }

        String focus = autoFocus ? Camera.Parameters.FOCUS_MODE_AUTO : Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(focus)) {
            params.setFocusMode(focus);
        }
        params.setRecordingHint(true);
        camera.setParameters(params);

        boolean turned = setCameraDisplayOrientation(camera, info, false, config) % 180 != 0;
        info.width = turned ? size.height : size.width;
        info.height = turned ? size.width : size.height;
    }

    /**
     * Turns the preview for the config's orientation: landscape is the device turned 90 degrees,
     * portrait its natural position; reverse adds 180. Front cameras are compensated for their
     * mirror. Returns the degrees set.
     */
    public static int setCameraDisplayOrientation(Camera camera, CameraInfo info, boolean reverse, CameraConfig config) throws CameraStartException {
        int display = (config.orientation == CameraConfig.Orientation.LANDSCAPE ? 90 : 0) + (reverse ? 180 : 0);
        try {
            Camera.CameraInfo ci = new Camera.CameraInfo();
            Camera.getCameraInfo(info.cameraId, ci);
            int degrees;
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                degrees = (360 - (ci.orientation + display) % 360) % 360;
            } else {
                degrees = (ci.orientation - display + 360) % 360;
            }
            camera.setDisplayOrientation(degrees);
            return degrees;
        } catch (RuntimeException e) {
            throw new CameraStartException(e);
        }
    }

    // ---- capture service ----

    /** The capture service client and the API root it was built on. */
    public static VideoService api;
    public static String apiRoot;

    /**
     * The capture service client on the library's API root, with the library's headers, gateway
     * retries, token renewal on 401 and vnd.api+json bodies. Built again when initialise sets
     * another root.
     */
    public static synchronized VideoService getApi() {
        String root = FantagCapture.instance.getApiRootURL();
        if (api == null || !TextUtils.equals(root, apiRoot)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new HeaderInterceptor())
                    .addInterceptor(new RetryInterceptor())
                    .authenticator(new TokenAuthenticator())
                    .build();
            // Retrofit needs a base URL ending in "/", so the relative report paths resolve under it.
            api = new Retrofit.Builder()
                    .baseUrl(root.endsWith("/") ? root : root + "/")
                    .client(client)
                    .addConverterFactory(JsonConverterFactory.createDefault())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(VideoService.class);
            apiRoot = root;
        }
        return api;
    }

    public static VideoService getApiService() {
        return getApi();
    }

    /** Reports errors to the service for the namespace; a failed report is dropped. */
    public static void sendErrorReport(ApiErrorRequest request) {
        getApi().reportError(FantagCapture.instance.getNameSpace(), request)
                .subscribeOn(Schedulers.io())
                .subscribe(ResponseBody::close, error -> { });
    }

    /** Deletes the video from the namespace, e.g. when its upload is cancelled; errors are dropped. */
    public static void deleteVideo(String videoId) {
        getApi().deleteVideo(FantagCapture.instance.getNameSpace(), videoId)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> { }, error -> { });
    }
}
