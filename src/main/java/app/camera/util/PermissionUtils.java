/*
 * Checks the camera, audio and storage permissions at runtime. One method requests whichever
 * permissions in a given list are not yet granted; the other lists the required permissions that
 * are denied, in readable text. Below API 23 (Marshmallow), permissions are granted at install
 * time, so both methods treat every permission as granted there.
 */
package app.camera.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * The array is public and not final. describeDeniedPermissions iterates it, while
     * requestMissingPermissions checks only the array passed to it.
     */
    public static String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Returns true when nothing is missing, so the caller can go ahead. False means a request was
     * sent, and the answer arrives later in the activity's onRequestPermissionsResult with
     * requestCode. Example: with camera granted and audio denied, only audio is requested and
     * false is returned.
     */
    public static boolean requestMissingPermissions(Activity activity, String[] requiredPermission, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> missingPermissions = new ArrayList<>();
            for (String permission : requiredPermission) {
                if (ContextCompat.checkSelfPermission(activity, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission);
                }
            }
            if (missingPermissions.isEmpty()) {
                return true;
            }
            activity.requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), requestCode);
        } else {
            return true;
        }
        return false;
    }

    public static String describeDeniedPermissions(Context context) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            // The version test comes first, so checkSelfPermission runs only on API 23 and above.
            boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                switch (permission) {
                    case Manifest.permission.CAMERA:
                        deniedPermissions.add("Camera Permission");
                        break;
                    case Manifest.permission.RECORD_AUDIO:
                        deniedPermissions.add("Recording Audio Permission");
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        deniedPermissions.add("Storage Permission");
                        break;
                    // This branch is reached only if REQUIRED_PERMISSIONS holds some other
                    // permission, which is then shown as its raw manifest string.
                    default:
                        deniedPermissions.add(permission);
                        break;
                }
            }
        }
        // Example: with camera and storage denied this returns "Camera Permission , Storage
        // Permission". With nothing denied it returns an empty string.
        return TextUtils.join(" , ", deniedPermissions);
    }
}
