package live.fantag.fantagcapture;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.navigation.Navigation;

import app.camera.core.CameraController;
import app.camera.core.CaptureFragment;
import app.camera.core.GLRenderer;
import app.camera.frame.HighlightMuxer;
import app.camera.frame.VideoEncoder;
import app.upload.UploadManager;

import com.braromex.svcapture.R;
import com.braromex.svcapture.model.Momentable;
import com.braromex.svcapture.ui.MainActivity;
import com.braromex.svcapture.ui.fantag.FantagFragmentArgs;
import com.lyft.kronos.AndroidClockFactory;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import live.fantag.fantagcapture.camera.CameraException;
import live.fantag.fantagcapture.config.Configuration;
import live.fantag.fantagcapture.uploader.db.VideoUploadDB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * A capture run under Robolectric: the host's part (permissions, storage, a back camera that
 * zooms, a phone's AVC and AAC encoders, the GL thread's surface callbacks), the capture screen
 * opened the way a host opens it, and what the devices would deliver (encoded frames).
 */
public final class CaptureRun {

    /** What the host's listeners heard: "created moment_x.mp4 SVCMoment", "error 2 Can not ...". */
    public static final List<String> heard = new CopyOnWriteArrayList<>();

    public final ActivityController<FantagCaptureActivity> controller;
    public final FantagCaptureActivity activity;
    public final CaptureFragment fragment;

    /** The host's part, then the library initialised as the app does; the capture service is unreachable. */
    public static void host() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        encoder("c2.android.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder("c2.android.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC);
        // RecorderObserver asks for the AAC encoder by type.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));

        // Singletons of an earlier test hold its camera and database.
        CameraController.instance = null;
        UploadManager.instance = null;
        if (VideoUploadDB.instance != null) {
            VideoUploadDB.instance.close();
            VideoUploadDB.instance = null;
        }
        heard.clear();
        FantagCapture capture = FantagCapture.instance;
        // Clock sync on this machine only.
        capture.kronosClock = AndroidClockFactory.createKronosClock(app, null, Collections.singletonList("127.0.0.1"));
        capture.clearWaterMark();
        capture.initialize(app, "ns", "token", new FantagCaptureListener() {
            public Future<String> didFailSessionToken(String token) {
                return CompletableFuture.completedFuture("token");
            }
            public void didUploadHighlight(String url) {
            }
            public void didReceiveError(Throwable error) {
                CameraException e = (CameraException) error;
                heard.add("error " + e.errorCode + " " + e.description);
            }
        }, "127.0.0.1:1");
        capture.setFantagCameraActivityListener(new FantagCameraActivityListener() {
            public void didCreateHighlight(String file, Configuration.CameraCaptureMode mode) {
                heard.add("created " + file.substring(file.lastIndexOf('/') + 1) + " " + mode);
            }
            public void didStartRecording() {
            }
            public void didStopRecording() {
            }
            public void didPressBackButton() {
            }
            public void didPressCancelButton() {
                heard.add("cancel");
            }
        });
    }

    private static void encoder(String name, String mime) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]);
        if (mime.startsWith("video")) {
            caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(caps.build()).build());
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /** The app past its splash, with the organisation card chosen; returns its capture-mode screen. */
    private static MainActivity app() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.fantagFragment,
                new FantagFragmentArgs.Builder(new Momentable(7)).build().toBundle());
        idle(0);
        return main;
    }

    /** The app's Moment or Play Action card tapped. */
    public static CaptureRun fromApp(int card) {
        MainActivity main = app();
        main.findViewById(card).performClick();
        return new CaptureRun(shadowOf(main).getNextStartedActivity());
    }

    /** A host app's launchWithConfiguration. */
    public static CaptureRun launch(Configuration configuration) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FantagCapture.instance.launchWithConfiguration(main, configuration);
        return new CaptureRun(shadowOf(main).getNextStartedActivity());
    }

    private CaptureRun(Intent intent) {
        controller = Robolectric.buildActivity(FantagCaptureActivity.class, intent).setup();
        activity = controller.get();
        idle(0);
        fragment = activity.cameraFragment;
        // What the GL thread does once the view has its surface.
        GLRenderer renderer = fragment.cameraView.getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        Camera camera = CameraController.getInstance().camera;
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.set("zoom-supported", "true");
            params.set("max-zoom", 30);
            camera.setParameters(params);
        }
        idle(0);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The camera's and GPU's part: n encoded frames (the first a key frame) leave the muxer's
     * video encoder as frames drawn into its input surface would, each followed by the drain
     * request GLRenderer makes for its overlays.
     */
    public static void frames(HighlightMuxer muxer, int n) throws InterruptedException {
        VideoEncoder encoder = (VideoEncoder) muxer.videoEncoder;
        for (int i = 0; i < n; i++) {
            int index = encoder.mediaCodec.dequeueInputBuffer(1000000);
            encoder.mediaCodec.getInputBuffer(index).put(new byte[]{(byte) i, 1, 2, 3, 4, 5, 6, 7});
            encoder.mediaCodec.queueInputBuffer(index, 0, 8, 0, i % 30 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            encoder.encodeFrame(new float[16]);
            Thread.sleep(3);
        }
    }

    /** Runs the main looper, task by task, until the condition holds (at most 10 s). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        return false;
    }

    /** Whether the clip's upload starts: its status is kept while it runs. */
    public boolean uploadStarted(String path) throws InterruptedException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return await(() -> fragment.uploader.statuses.containsKey(name));
    }

    /** Leaves the screen; the running recordings end. */
    public void close() {
        controller.pause().stop().destroy();
    }

    /** A tap (down, up) at x, y. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
