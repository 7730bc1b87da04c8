package com.braromex.svcapture;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests the permissions the capture library needs.
 */
public class PermissionsHelper {

    public static final String[] requiredPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * True when all of permissions are granted. Otherwise requests the missing ones, whose answer
     * reaches the fragment's onRequestPermissionsResult under requestCode, and returns false.
     */
    public static boolean checkPermission(Fragment fragment, String[] permissions, int requestCode) {
        List<String> missing = missingPermissions(fragment.requireContext(), permissions);
        if (missing.isEmpty()) {
            return true;
        }
        fragment.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * The short names of the required permissions not granted, e.g. "CAMERA, RECORD_AUDIO".
     */
    public static String getMissingPermissionError(FragmentActivity activity) {
        List<String> names = new ArrayList<>();
        for (String permission : missingPermissions(activity, requiredPermissions)) {
            names.add(permission.substring(permission.lastIndexOf('.') + 1));
        }
        return TextUtils.join(", ", names);
    }

    private static List<String> missingPermissions(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
