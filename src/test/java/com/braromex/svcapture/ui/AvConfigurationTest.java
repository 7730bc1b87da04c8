/*
 * Tests that opening the game list loads the AV configuration. The first test signs in against
 * StandIn and compares the stored configuration with the cloud's as parsed JSON, so field order
 * and spacing don't matter. It then stops StandIn and clears the in-memory copy before going back
 * to the list, so the reload fails and only the stored copy can restore it. The second test uses a
 * TestCloud whose configuration route answers 503 while no copy is stored, and expects the dialog
 * to show only the message from the error body.
 */
package com.braromex.svcapture.ui;

import static com.braromex.svcapture.AppRun.nav;
import static com.braromex.svcapture.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braromex.svcapture.AppRun;
import com.braromex.svcapture.R;
import com.braromex.svcapture.StandIn;
import com.braromex.svcapture.TestCloud;
import com.braromex.svcapture.api.NetworkManager;
import com.braromex.svcapture.repository.PreferenceManager;
import com.braromex.svcapture.util.AV;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AvConfigurationTest {

    /**
     * Job 5: opening the game list loads the AV configuration and keeps it; opened again with the
     * stand-in stopped, the "AV List Error" dialog shows with the cached-configuration line and
     * the kept configuration is loaded.
     */
    @Test
    public void gameListLoadsAndKeepsAvConfiguration() throws Exception {
        MainActivity activity = AppRun.signedIn();
        PreferenceManager prefs = PreferenceManager.getInstance(activity);
        // signedIn waits only for the game list, so this polls separately until the configuration
        // has been stored.
        waitFor(() -> prefs.getLastAVConfiguration() != null);
        assertEquals(JsonParser.parseString(AppRun.cloudGet("api/av/configuration")),
                JsonParser.parseString(prefs.getLastAVConfiguration()));
        assertEquals(2, AV.getInstance().getAvConfiguration().getDisplay_devices().size());
        assertNull(ShadowDialog.getLatestDialog());

        AppRun.tapCard(activity, "Eagles at");
        // With the server stopped, the next configuration request fails with a connection error,
        // which the dialog text checked below expects.
        StandIn.stop();
        // As in a new process: no configuration in memory.
        AV.getInstance().setAvConfiguration(null);
        activity.findViewById(R.id.back).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(R.id.selectGameFragment, nav(activity).getCurrentDestination().getId());
        String dialog = AppRun.dialog();
        // The message joins the connection error and the cached-configuration line with a newline,
        // and .* covers the host and port.
        assertTrue(dialog, dialog.matches("AV List Error \\| Failed to connect to .*\nWe will attempt to load a cached configuration\\."));
        assertEquals(2, AV.getInstance().getAvConfiguration().getDisplay_devices().size());
    }

    /** With no configuration kept, the dialog shows the message of the cloud's error body alone. */
    @Test
    public void errorWithoutCachedConfigurationShowsServerMessage() throws Exception {
        try (TestCloud cloud = new TestCloud()) {
            cloud.answer("/api/users/authenticate", 200, "{\"user\":{\"id\":7,\"username\":\"u\",\"organization_id\":3}}")
                    .answer("/api/games/for_scoring", 200, "{\"games\":[],\"events\":[]}")
                    .answer("/api/av/configuration", 503, "{\"message\":\"AV service is down.\"}");
            AppRun.reset().saveOverriddenBaseCloudURL(cloud.url());
            NetworkManager.getInstance().configureRetrofit();
            MainActivity activity = AppRun.launch();
            AppRun.signIn(activity, "u", "p");
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals("AV List Error | AV service is down.", AppRun.dialog());
            // The 503 error body must not be stored as a configuration.
            assertNull(PreferenceManager.getInstance(activity).getLastAVConfiguration());
        }
    }
}
