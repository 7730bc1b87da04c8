package com.braromex.svcapture.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.braromex.svcapture.AppRun;
import com.braromex.svcapture.StandIn;
import com.braromex.svcapture.TestCloud;
import com.braromex.svcapture.api.NetworkManager;
import com.braromex.svcapture.model.FantagError;
import com.google.gson.JsonParser;

import app.camera.core.DisplayUtils;

import live.fantag.fantagcapture.FantagCapture;
import live.fantag.fantagcapture.uploader.model.APICameraLaunchModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FantagManagerTest {

    /**
     * Job 10: after sign-in the library holds the stand-in's namespace, token and API root; when
     * its token is replaced and the capture service answers 401, the library asks the app, which
     * gets a fresh token from the stand-in, and the call goes through.
     */
    @Test
    public void libraryGetsTokensFromTheApp() throws Exception {
        AppRun.signedIn();
        FantagCapture library = FantagCapture.instance;
        assertEquals("braromex-club", library.getNameSpace());
        // The audience has no trailing "/", so the library's video URLs get a single slash.
        assertEquals(StandIn.serviceUrl, library.getApiRootURL());
        assertFalse(library.getApiRootURL().endsWith("/"));
        String token = library.getToken();
        assertEquals(token, JsonParser.parseString(AppRun.cloudGet("api/moments/token"))
                .getAsJsonObject().get("fantag_token").getAsString());

        String replaced = JsonParser.parseString(AppRun.cloudGet("api/moments/token?force_new=1"))
                .getAsJsonObject().get("fantag_token").getAsString();
        DisplayUtils.getApiService().reportEvent("braromex-club",
                new APICameraLaunchModel("camera.launch", "device", "reportEvents", null)).blockingFirst();
        assertNotEquals(token, library.getToken());
        assertNotEquals(replaced, library.getToken());
        assertEquals(FantagManager.getInstance().getToken(), library.getToken());
    }

    /**
     * The library is set up again only for the first token and when the namespace or audience
     * changes, not for a new token alone; no token is asked for without a signed-in user.
     */
    @Test
    public void libraryIsReinitialisedOnNewNamespaceOrAudience() throws Exception {
        try (TestCloud cloud = new TestCloud()) {
            PreferenceManager prefs = AppRun.reset();
            prefs.saveOverriddenBaseCloudURL(cloud.url());
            NetworkManager.getInstance().configureRetrofit();
            FantagManager manager = FantagManager.getInstance();
            assertEquals("User is not logged in.", assertThrows(FantagError.class, () -> manager.requestToken(false)).getMessage());
            prefs.saveUserPrefence("u", "7", "3", "p");

            assertEquals("t1", token(cloud, manager, "t1", "ns-a", "svc-a.test"));
            assertLibrary("ns-a", "t1", "https://svc-a.test");
            assertEquals("t2", token(cloud, manager, "t2", "ns-a", "svc-a.test"));
            assertLibrary("ns-a", "t1", "https://svc-a.test");
            token(cloud, manager, "t3", "ns-b", "svc-a.test");
            assertLibrary("ns-b", "t3", "https://svc-a.test");
            token(cloud, manager, "t4", "ns-b", "https://svc-b.test/");
            assertLibrary("ns-b", "t4", "https://svc-b.test/");
        }
    }

    private static String token(TestCloud cloud, FantagManager manager, String token, String namespace, String audience) {
        cloud.answer("/api/moments/token", 200, String.format("{\"fantag_token\":\"%s\",\"fantag_namespace\":\"%s\","
                + "\"audience\":\"%s\",\"webhook_secret\":\"w\",\"environment\":\"test\"}", token, namespace, audience));
        return manager.requestToken(true);
    }

    private static void assertLibrary(String namespace, String token, String root) {
        assertEquals(namespace + " " + token + " " + root, FantagCapture.instance.getNameSpace() + " "
                + FantagCapture.instance.getToken() + " " + FantagCapture.instance.getApiRootURL());
    }
}
