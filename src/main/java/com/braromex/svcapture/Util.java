package com.braromex.svcapture;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.braromex.svcapture.repository.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers of the app: request signing, logging, the version label, sign-in input checks,
 * display units and text.
 */
public class Util {

    /**
     * The app version, the same one UrlInterceptor sends as app_version.
     */
    private static final String APP_VERSION = "1.2.0";

    /**
     * HMAC-SHA1 of value keyed with key, as Base64 on one line, since it goes into a header.
     */
    public static String hmacSha1(String value, String key)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        return Base64.encodeToString(mac.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void log(String tag, String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }

    /**
     * "Version 1.2.0", followed by the base cloud URL when that is not production.
     */
    public static String versionLabelText() {
        String label = "Version " + APP_VERSION;
        SVCaptureApplication application = SVCaptureApplication.getInstance();
        if (!application.baseCloudURLIsProduction()) {
            label += " - " + PreferenceManager.getInstance(application).getOverriddenBaseCloudURL();
        }
        return label;
    }

    /**
     * The sign-in name may be any non-empty text, so only emptiness is checked.
     */
    public static boolean isValidEmail(String email) {
        return email != null && !email.trim().isEmpty();
    }

    public static boolean isValidPassword(String password) {
        return !TextUtils.isEmpty(password);
    }

    public static float convertPixelsToDp(float px, Context context) {
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Upper-cases the first letter only: "baseball" gives "Baseball".
     */
    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
