/*
 * Checks that Camera2GLView, once it has a texture, chooses a camera from the CameraManager and
 * opens a preview session with continuous-picture autofocus. The test registers three shadow
 * cameras built by camera(), adds the view to an activity and hands it a SurfaceTexture. It then
 * runs the main looper so the camera's open and session callbacks complete before the view's
 * fields are read.
 */
package live.fantag.fantagcapture.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class Camera2GLViewTest {

    /** The camera HAL's format of JPEG sizes. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    /** Job 19: in a layout, the view opens the first back camera with a stream map and starts its preview. */
    @Test
    public void opensFirstBackCameraWithStreamMapAndPreviews() {
        // The camera permission is granted before any camera is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Camera 0 faces front, camera 1 faces back but has no stream map, and camera 2 faces back
        // with a map. Only camera 2 has both, so it is the expected choice.
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_FRONT, true));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_BACK, false));
        shadowOf(manager).addCamera("2", camera(CameraCharacteristics.LENS_FACING_BACK, true));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Camera2GLView view = new Camera2GLView(activity);
        // The camera's callbacks on the main thread (Robolectric's camera wants a handler).
        view.backgroundHandler = new Handler(Looper.getMainLooper());
        activity.setContentView(view);
        // What the system does once the view is drawn: it gets its texture.
        SurfaceTexture texture = new SurfaceTexture(1);
        view.setSurfaceTexture(texture);
        // The listener is called by hand with a 1280x720 size once the texture is set.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
        // Runs the callbacks posted to the main looper so opening the camera and setting up the
        // session both finish.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2", view.cameraId);
        // The preview size was chosen from the stream map of the camera picked above.
        assertNotNull(view.previewSize);
        assertNotNull(view.cameraDevice);
        assertNotNull(view.captureSession);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                (int) view.previewRequest.get(CaptureRequest.CONTROL_AF_MODE));
    }

    /**
     * Builds characteristics with the given facing and sensor orientation 90, and with a stream
     * map only when asked.
     */
    private static CameraCharacteristics camera(int facing, boolean withStreamMap) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        if (withStreamMap) {
            // The map holds one JPEG size of 4000x2250 and three output sizes from 1920x1080 down
            // to 640x480.
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(HAL_PIXEL_FORMAT_BLOB, new Size(4000, 2250))
                    .addOutputSize(new Size(1920, 1080))
                    .addOutputSize(new Size(1280, 720))
                    .addOutputSize(new Size(640, 480))
                    .build());
        }
        return characteristics;
    }
}
