/*
 * Launches capture from the capture-mode screen on a screen tall enough to lay out every card.
 * openGame signs in and opens a game's card. Permission state is then set on the shadow
 * application and a mode card is tapped. The tests check the started intent, the library's
 * Configuration (mode, metadata, tags) and the reports file StandIn writes. When a permission is
 * missing, tapPlayAction and answer replay the system's permission round trip by hand, because
 * Robolectric records the request intent instead of showing a dialog.
 */
package com.braromex.svcapture.ui.fantag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.braromex.svcapture.AppRun;
import com.braromex.svcapture.PermissionsHelper;
import com.braromex.svcapture.R;
import com.braromex.svcapture.StandIn;
import com.braromex.svcapture.ui.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import live.fantag.fantagcapture.FantagCapture;
import live.fantag.fantagcapture.FantagCaptureActivity;
import live.fantag.fantagcapture.config.Configuration;
import live.fantag.fantagcapture.tag.TagGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2400dp")
public class CaptureLaunchTest {

    /**
     * Relative to the working directory; StandIn appends one JSON line per report it receives.
     */
    private static final Path REPORTS = Paths.get("target/stub/reports.jsonl");

    /**
     * Job 8: with the permissions granted, Moment reports the camera launch to the stand-in and
     * opens the capture screen with the configuration built from the user and the game.
     */
    @Test
    public void momentReportsLaunchAndOpensCaptureScreen() throws Exception {
        MainActivity activity = openGame("Eagles at");
        shadowOf(activity.getApplication()).grantPermissions(PermissionsHelper.requiredPermissions);
        // The count is taken before the tap, so the wait below looks only for the report this
        // launch sends and not for lines left by earlier tests.
        int reports = reports().size();
        activity.findViewById(R.id.momentCard).performClick();

        // Robolectric records the intent instead of starting the activity, and
        // getNextStartedActivity takes it off the list.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FantagCaptureActivity.class.getName(), started.getComponent().getClassName());
        Configuration configuration = FantagCapture.instance.getConfiguration();
        assertEquals(Configuration.CameraCaptureMode.SVCMoment, configuration.getStartInCameraCaptureMode());
        // TreeMap on both sides makes the comparison independent of order. Map.of takes at most
        // ten pairs, so device_name, the eleventh, is added separately.
        Map<String, Object> expected = new TreeMap<>(Map.of("username", "producer", "user_id", "101",
                "organization_id", "17", "webhook_secret", "whsec-braromex-club-4f1c", "momentable_type", "Game",
                "momentable_id", "501", "game_id", "501", "event-type", "baseball", "cloudenv", "local",
                "version_label", "Version 1.2.0 - " + StandIn.cloudUrl));
        expected.put("device_name", Build.MODEL);
        assertEquals(expected, new TreeMap<>(configuration.metaData));
        // The tags helper renders groups as "group: name title, name title", with groups separated
        // by "; ".
        assertEquals("moderation: producer For Producer, fan_app For Fan App", tags(configuration.tags));

        AppRun.waitFor(() -> reports().size() > reports);
        // The new report is the first line after the earlier count. For example, if two lines
        // existed before, index 2 is read.
        JsonObject report = JsonParser.parseString(reports().get(reports)).getAsJsonObject();
        assertEquals("braromex-club", report.get("namespace").getAsString());
        JsonObject attributes = report.getAsJsonObject("body").getAsJsonObject("data").getAsJsonObject("attributes");
        assertEquals("camera.launch", attributes.get("event").getAsString());
        assertEquals("501", attributes.getAsJsonObject("metadata").getAsJsonObject("labels").get("game_id").getAsString());
    }

    /**
     * A refused permission names what is missing and launches nothing; granted afterwards, the
     * capture starts in the mode tapped, with no fan-app tag for a game hidden from the fan app.
     */
    @Test
    public void refusedPermissionIsNamedAndGrantLaunches() throws Exception {
        MainActivity activity = openGame("Lions at");
        // Two permissions are granted and CAMERA is denied, so the app's request has to name
        // exactly CAMERA.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest request = tapPlayAction(activity);
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(request.requestedPermissions));
        answer(activity, request, PackageManager.PERMISSION_DENIED);
        assertEquals("Missing Permissions | Required permission not granted. [ CAMERA ]", AppRun.dialog());
        // After the denial no capture activity is started, only the dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());

        request = tapPlayAction(activity);
        // Granted before the answer is delivered, so the state the app can query agrees with the
        // GRANTED result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer(activity, request, PackageManager.PERMISSION_GRANTED);
        assertEquals(FantagCaptureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Configuration configuration = FantagCapture.instance.getConfiguration();
        assertEquals(Configuration.CameraCaptureMode.SVCPlayAction, configuration.getStartInCameraCaptureMode());
        assertEquals("503", configuration.metaData.get("game_id"));
        // This game's tags hold only the moderation group.
        assertEquals("moderation: producer For Producer", tags(configuration.tags));
    }

    private static MainActivity openGame(String card) throws Exception {
        MainActivity activity = AppRun.signedIn();
        // tapCard finds the card by the leading part of its text.
        AppRun.tapCard(activity, card);
        return activity;
    }

    /** Taps Play Action while a permission is missing: the app asks for it (the system's dialog is started). */
    private static ShadowActivity.PermissionsRequest tapPlayAction(MainActivity activity) {
        activity.findViewById(R.id.playActionCard).performClick();
        // With a permission missing, the click starts the platform's request-permissions intent
        // instead of capture. Consuming it here also keeps it from being taken for the capture
        // launch later.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** The system's answer to the request, as Activity receives it from the permission dialog. */
    private static void answer(MainActivity activity, ShadowActivity.PermissionsRequest request, int result) {
        // The extras mirror what the permission dialog returns: the names asked for and one result
        // each. A single result is enough because one permission is requested.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // The "@android:requestPermissions:" tag routes the result to the activity's permission
        // callback rather than onActivityResult. The idle lets the resulting dialog or launch run.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        AppRun.idle(100);
    }

    /**
     * Groups are joined by "; " and a group's tags by ", ", each tag as its name and title.
     */
    private static String tags(List<TagGroup> groups) {
        return groups.stream().map(g -> g.getName() + ": " + g.getTags().stream().map(t -> t.getName() + " " + t.getTitle())
                .collect(Collectors.joining(", "))).collect(Collectors.joining("; "));
    }

    private static List<String> reports() {
        try {
            // A missing file means no report yet, so it yields an empty list instead of an error.
            return Files.exists(REPORTS) ? Files.readAllLines(REPORTS) : List.of();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
