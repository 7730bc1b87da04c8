/*
 * Opens the diagnostics screen after a sign-in, with one video already uploaded so the list is not
 * empty. It presses the screen's buttons and compares the text in diagnosticsInfo with what the
 * cloud endpoints return. A list request is then held on a TestScheduler while the screen is left,
 * to show its result never reaches the view model's LiveData. The screen's logout button is
 * checked last. currentToken and upload reach StandIn through AppRun.cloudGet and AppRun.http.
 */
package com.braromex.svcapture.ui.diagnostics;

import static com.braromex.svcapture.AppRun.nav;
import static com.braromex.svcapture.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.braromex.svcapture.AppRun;
import com.braromex.svcapture.R;
import com.braromex.svcapture.StandIn;
import com.braromex.svcapture.api.Resource;
import com.braromex.svcapture.api.Status;
import com.braromex.svcapture.repository.FantagManager;
import com.braromex.svcapture.repository.PreferenceManager;
import com.braromex.svcapture.ui.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    /**
     * Job 9: reached through its navigation action, Diagnostics shows the token and webhook secret
     * (a new token differs), lists the stand-in's videos, goes back (dropping a list still loading)
     * and logs out.
     */
    @Test
    public void diagnosticsShowsTokensAndVideos() throws Exception {
        MainActivity activity = AppRun.signedIn();
        // The upload uses the library's token and runs before the screen opens, so "list videos"
        // has at least one entry to show.
        upload(FantagManager.getInstance().getToken());
        nav(activity).navigate(R.id.action_selectGameFragment_to_diagnosticsFragment);
        AppRun.idle(100);
        TextView info = activity.findViewById(R.id.diagnosticsInfo);

        activity.findViewById(R.id.getToken).performClick();
        waitFor(() -> info.getText().toString().startsWith("Token :"));
        // Read after the screen shows the token: the plain token button must not replace it, so
        // the cloud's current token equals the one shown.
        String token = currentToken();
        assertEquals("Token :" + token + "\nWebhook Secret :whsec-braromex-club-4f1c", info.getText().toString());

        activity.findViewById(R.id.getNewToken).performClick();
        // The label already starts with "Token :" from the previous press, so the wait also
        // requires the old token to be gone.
        waitFor(() -> info.getText().toString().startsWith("Token :") && !info.getText().toString().contains(token));
        assertNotEquals(token, currentToken());
        assertEquals("Token :" + currentToken() + "\nWebhook Secret :whsec-braromex-club-4f1c", info.getText().toString());

        activity.findViewById(R.id.listVideos).performClick();
        waitFor(() -> info.getText().toString().startsWith("["));
        JsonArray shown = JsonParser.parseString(info.getText().toString()).getAsJsonArray();
        // Only sizes are compared: the JSON array shown must have as many entries as the cloud's
        // video list.
        assertEquals(JsonParser.parseString(AppRun.cloudGet("api/fantag_videos")).getAsJsonArray().size(), shown.size());

        // Left while a list is loading, the screen's request is dropped with it: the request
        // is held on its scheduler until the screen is gone, then let go.
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        // The view model is taken from the screen visible now, through the nav host's primary
        // navigation fragment. Its LiveData can still be read after the screen is gone.
        LiveData<Resource<String>> state = new ViewModelProvider(screen).get(DiagnosticsViewModel.class).getDiagnosticsLiveData();
        TestScheduler held = new TestScheduler();
        // While this handler is set, every io() scheduler requested resolves to held. The list
        // request subscribed by the click therefore runs nowhere until triggerActions.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> held);
        try {
            activity.findViewById(R.id.listVideos).performClick();
            activity.findViewById(R.id.back).performClick();
            AppRun.idle(100);
        } finally {
            // Reset in finally, so the io scheduler is not left on held even when a click throws.
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        // The held work is released only after the screen has gone. The loop then gives the main
        // looper and background threads about a second in which any result could still be
        // delivered.
        held.triggerActions();
        for (int i = 0; i < 10; i++) {
            AppRun.idle(100);
            Thread.sleep(100);
        }
        // Still LOADING means the released request posted nothing to the dropped screen's state.
        assertEquals(Status.LOADING, state.getValue().status);
        assertEquals(R.id.selectGameFragment, nav(activity).getCurrentDestination().getId());
        // The screen is opened again only to test its own logout button.
        nav(activity).navigate(R.id.action_selectGameFragment_to_diagnosticsFragment);
        AppRun.idle(100);
        activity.findViewById(R.id.logout).performClick();
        AppRun.idle(100);
        assertEquals(R.id.signInFragment, nav(activity).getCurrentDestination().getId());
        assertNull(PreferenceManager.getInstance(activity).getUserName());
    }

    /** The namespace's current token, as the stand-in hands it out without forcing a new one. */
    private static String currentToken() throws Exception {
        return JsonParser.parseString(AppRun.cloudGet("api/moments/token")).getAsJsonObject().get("fantag_token").getAsString();
    }

    /** Puts one video into the stand-in's namespace: create, ask for its upload URL, send the file. */
    private static void upload(String token) throws Exception {
        String videos = StandIn.serviceUrl + "/namespaces/braromex-club/videos";
        // The create response puts the new video's id at data.id.
        String id = JsonParser.parseString(AppRun.http("POST", videos, "Bearer " + token,
                "{\"data\":{\"type\":\"videos\",\"attributes\":{\"duration\":3}}}"))
                .getAsJsonObject().getAsJsonObject("data").get("id").getAsString();
        // The upload-urls answer for the file name clip.mp4 carries the target in
        // data.attributes.url.
        JsonObject url = JsonParser.parseString(AppRun.http("GET", videos + "/" + id + "/upload-urls/clip.mp4",
                "Bearer " + token, null)).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("attributes");
        // The PUT to that URL carries no Authorization header, only a short text body as the file.
        AppRun.http("PUT", url.get("url").getAsString(), null, "clip");
    }
}
