/*
 * Points the app's Retrofit client at a TestCloud and calls fetchGames twice, first with no user
 * saved and then after saveUserPrefence, to inspect the headers and query string that the app adds
 * to each request.
 */
package com.braromex.svcapture.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braromex.svcapture.AppRun;
import com.braromex.svcapture.TestCloud;
import com.braromex.svcapture.repository.PreferenceManager;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlInterceptorTest {

    /**
     * Every cloud request carries the app's query parameters and an API-Authorization HMAC of
     * method, path (without query), key and nonce; Basic auth of the stored user is added only once
     * one is signed in. Every request of the installation carries the same install_id.
     */
    @Test
    public void cloudRequestsAreSignedAndCarryTheStoredUser() throws Exception {
        try (TestCloud cloud = new TestCloud()) {
            cloud.answer("/api/games/for_scoring", 200, "{\"games\":[],\"events\":[]}");
            PreferenceManager prefs = AppRun.reset();
            prefs.saveOverriddenBaseCloudURL(cloud.url());
            // configureRetrofit runs again after the override, so the client is built with the
            // TestCloud URL and not the StandIn URL that reset set.
            NetworkManager.getInstance().configureRetrofit();

            NetworkManager.getInstance().getApiService().fetchGames().blockingFirst();
            HttpExchange request = cloud.requests.get("/api/games/for_scoring");
            // No user is stored yet, so the request must carry no Authorization header.
            assertNull(request.getRequestHeaders().getFirst("Authorization"));
            String query = request.getRequestURI().getQuery();
            // The pattern also fixes the order of the parameters. install_id must be 36 characters
            // of hex digits and hyphens, the length of a UUID string.
            assertTrue(query, query.matches("for_producer=1&api_version=1&app=com.braromex.svcapture&app_version=1.2.0"
                    + "&app_platform=android&api_key=YOUR_API_KEY&install_id=[0-9a-f-]{36}"));
            String nonce = request.getRequestHeaders().getFirst("nonce");
            // The signature is recomputed here with HmacSHA1 over the comma-joined fields, using
            // the nonce the request itself carried, so any nonce value passes.
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec("YOUR_SECRET_KEY".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signed = "GET,/api/games/for_scoring,YOUR_API_KEY," + nonce;
            assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))),
                    request.getRequestHeaders().getFirst("API-Authorization"));

            prefs.saveUserPrefence("producer", "101", "17", "capture123");
            NetworkManager.getInstance().getApiService().fetchGames().blockingFirst();
            request = cloud.requests.get("/api/games/for_scoring");
            // The whole Basic value is compared, and it is built from the credentials saved just
            // before this call.
            assertEquals("Basic cHJvZHVjZXI6Y2FwdHVyZTEyMw==", request.getRequestHeaders().getFirst("Authorization"));
            // The installation keeps one install_id.
            assertEquals(query.substring(query.indexOf("install_id=")), request.getRequestURI().getQuery()
                    .substring(query.indexOf("install_id=")));
        }
    }
}
