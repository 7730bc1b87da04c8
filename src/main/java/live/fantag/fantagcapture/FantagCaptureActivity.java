/*
 * Hosts the full-screen camera screen that FantagCapture.launchWithConfiguration opens. It builds
 * a camera config from the stored SDK configuration and the current orientation, and applies it to
 * the shared CameraController at creation and again on a switch to landscape. On each resume it
 * locks or frees the orientation and checks permissions, adding the capture fragment once they are
 * all granted and finishing with a camera error when any is refused. Back presses are held back
 * while the fragment is tagging or its record button is disabled.
 */
package live.fantag.fantagcapture;

import app.camera.core.exception.CameraStartException;
import app.camera.core.CameraConfig;
import app.camera.core.CameraController;
import app.camera.core.CaptureFragment;
import app.camera.core.DisplayUtils;
import app.camera.util.EventPublisher;
import app.camera.util.PermissionUtils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import live.fantag.fantagcapture.camera.CameraException;
import live.fantag.fantagcapture.config.Configuration;

public class FantagCaptureActivity extends AppCompatActivity {

    public CaptureFragment cameraFragment;

    public boolean landscapeMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, and the order here keeps
        // that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        setContentView(R.layout.activity_fantag_capture);

        // Create camera config and apply to the camera controller
        CameraConfig cameraConfig = createCameraConfig();
        CameraController.getInstance().applyConfig(cameraConfig);
    }

    /**
     * Needs the configuration stored by launchWithConfiguration. The facing defaults to back and
     * switches to front when that configuration is not back-facing.
     */
    public final CameraConfig createCameraConfig() {

        CameraConfig.Facing facing = CameraConfig.Facing.BACK;
        CameraConfig.Orientation orientation = CameraConfig.Orientation.PORTRAIT;

        Configuration sdkConfig = FantagCapture.getInstance().getConfiguration();

        if (!(sdkConfig.isBackFacing())) {
            facing = CameraConfig.Facing.FRONT;
        }

        int deviceOrientationSetting = getResources().getConfiguration().orientation;

        // Landscape is chosen when the configuration asks to start that way or the device is
        // already landscape; a portrait start setting on a phone held sideways still gives
        // LANDSCAPE.
        if (sdkConfig.isStartInLandscapeMode() || deviceOrientationSetting == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            orientation = CameraConfig.Orientation.LANDSCAPE;
        }

        CameraConfig.Builder builder = new CameraConfig.Builder();
        builder.facing = facing;
        builder.orientation = orientation;
        builder.fps = sdkConfig.getFramerate();
        return new CameraConfig(builder);

    }

    /**
     * Show the camera fragment
     */
    public final void showCameraFragment() {

        // The start-in-landscape setting locks the screen and marks landscapeMode, which onResume
        // applies again later.
        if (FantagCapture.getInstance().getConfiguration().isStartInLandscapeMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            landscapeMode = true;
        }

        // onResume can call this on every resume, and the null check keeps a single fragment in
        // the container.
        if (cameraFragment == null) {
            cameraFragment = new CaptureFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, cameraFragment).commit();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 is the one onResume passes to requestMissingPermissions.
        if (requestCode == 1) {

            // A null results array gets no answer: the screen neither opens the camera nor
            // finishes.
            if (grantResults != null) {
                // An interrupted request gives no results and counts as refused.
                boolean allAccepted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allAccepted = false;
                    }
                }
                if (allAccepted) {
                    showCameraFragment();
                } else {
                    // The denial posts a DeviceNotAuthorized camera error naming the refused
                    // permissions, then closes the screen.
                    String err = String.format("Required permission not granted. [ %s ]", PermissionUtils.describeDeniedPermissions(this));
                    EventPublisher.instance.postCameraError(new CameraException(CameraException.DeviceNotAuthorized,err));
                    finish();
                }
            }
        }
    }

    /**
     * Back is swallowed while the tag view is shown or the record button is disabled; otherwise
     * the default handling runs.
     */
    @Override
    public void onBackPressed() {
        boolean flag = false;
        if (cameraFragment != null) {
            if (cameraFragment.tagView.getVisibility() == View.VISIBLE || !(cameraFragment.recordButton.isEnabled())) {
                flag = true;
            }
        }
        if (!flag) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a switch to landscape is handled; a return to portrait changes no camera settings
        // here.
        if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            // Create camera config and apply to the camera controller
            CameraConfig cameraConfig = createCameraConfig();
            CameraController cameraController = CameraController.getInstance();
            // The preview orientation is reset only when the new config's orientation differs from
            // the controller's.
            if (cameraController.config.orientation != cameraConfig.orientation) {
                CameraConfig previousConfig = cameraController.config;
                // The new config is set before the call so that setCameraDisplayOrientation reads
                // it.
                cameraController.config = cameraConfig;
                try {
                    Camera camera = cameraController.camera;
                    if (camera != null) {
                        DisplayUtils.setCameraDisplayOrientation(camera, cameraController.currentInfo, false, cameraController.config);
                    }
                } catch (CameraStartException err) {
                    // The preview kept its orientation, so the config it was set from stays.
                    cameraController.config = previousConfig;
                    EventPublisher.instance.postCameraError(new CameraException(CameraException.DeviceError, err.getLocalizedMessage()));
                }
            }
            // Set even when the orientation update failed, so later resumes stay locked to
            // landscape.
            landscapeMode = true;

            // Locks the screen to whichever landscape side the device now shows.
            updateOrientation();

            if (cameraFragment != null) {
                cameraFragment.enterLandscape();
            }
        }
    }

    /**
     * Maps the display rotation to a locked orientation: 90 locks landscape, 270 locks reverse
     * landscape, and upright or upside down leaves the requested orientation unchanged.
     */
    public void updateOrientation() {
        Display display = ((WindowManager)FantagCaptureActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();

        switch(rotation) {
            case Surface.ROTATION_0:
                /* FALL THROUGH*/
                /* Phone homebutton is down */
            case Surface.ROTATION_180:
                /* FALL THROUGH*/
                /* Phone homebutton is up */
                break;
            case Surface.ROTATION_90:
                /* Phone homebutton is right, top left is top*/
                FantagCaptureActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_270:
                /* Phone homebutton is left, top left is top*/
                FantagCaptureActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                break;
        }
        return;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Landscape stays locked once entered; until then the sensor decides.
        setRequestedOrientation(landscapeMode ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // When this returns true the fragment is added now; otherwise the camera opens from
        // onRequestPermissionsResult if the user grants every permission.
        if (PermissionUtils.requestMissingPermissions(this, PermissionUtils.REQUIRED_PERMISSIONS, 1)) {
            showCameraFragment();
        }
    }

    @Override
    public void onPause() {
        // On API 27 and above the orientation is set to sensor portrait before the pause is passed
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onPause();
    }
}
