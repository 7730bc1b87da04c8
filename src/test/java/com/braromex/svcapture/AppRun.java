package com.braromex.svcapture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import app.upload.UploadManager;

import com.braromex.svcapture.api.NetworkManager;
import com.braromex.svcapture.api.Resource;
import com.braromex.svcapture.api.Status;
import com.braromex.svcapture.repository.FantagManager;
import com.braromex.svcapture.repository.PreferenceManager;
import com.braromex.svcapture.ui.MainActivity;
import com.braromex.svcapture.ui.selectgame.SelectGameViewModel;
import com.braromex.svcapture.util.AV;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import live.fantag.fantagcapture.FantagCapture;
import live.fantag.fantagcapture.uploader.db.VideoUploadDB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Test plumbing: a fresh app pointed at the stand-in, waiting, navigation and on-screen texts. */
public final class AppRun {

    private AppRun() {}

    /** Clears the singletons that outlive a test and points the app's cloud URL at the stand-in. */
    public static PreferenceManager reset() throws Exception {
        StandIn.start();
        ReflectionHelpers.setStaticField(PreferenceManager.class, "INSTANCE", null);
        FantagManager fm = FantagManager.getInstance();
        fm.setFantagToken("");
        fm.setNameSpace("");
        fm.setAudience("");
        fm.setFantagWebhookSecret("");
        FantagCapture.instance.nameSpace = null;
        FantagCapture.instance.token = null;
        FantagCapture.instance.apiRootURL = null;
        FantagCapture.instance.configuration = null;
        UploadManager.instance = null;
        VideoUploadDB.instance = null;
        AV.getInstance().setAvConfiguration(null);
        // A device has an ANDROID_ID, which the library sends as X-Fantag-DeviceId; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1f7a2b9c3d4e6f");
        PreferenceManager prefs = PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.saveOverriddenBaseCloudURL(StandIn.cloudUrl);
        NetworkManager.getInstance().configureRetrofit();
        return prefs;
    }

    /** Starts MainActivity as the launcher does and lets the splash pass. */
    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        return activity;
    }

    /** Resets, launches and signs in as the producer; waits for the library and the game list's cards. */
    public static MainActivity signedIn() throws Exception {
        reset();
        MainActivity activity = launch();
        signIn(activity, "producer@braromex.test", "capture123");
        waitFor(() -> nav(activity).getCurrentDestination().getId() == R.id.selectGameFragment
                && FantagCapture.instance.getToken() != null);
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        LiveData<? extends Resource<?>> games = new ViewModelProvider(list).get(SelectGameViewModel.class).getGamesListLiveData();
        waitFor(() -> games.getValue() != null && games.getValue().status != Status.LOADING);
        idle(1500);
        return activity;
    }

    public static void signIn(MainActivity activity, String login, String password) {
        ((TextView) activity.findViewById(R.id.emailEditText)).setText(login);
        ((TextView) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.signInButton).performClick();
    }

    public static NavController nav(MainActivity activity) {
        return ((NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment)).getNavController();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The first shown TextView under view whose text is text, or null. */
    public static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the game-list card that shows text. */
    public static void tapCard(MainActivity activity, String text) throws InterruptedException {
        waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
        View view = find(activity.getWindow().getDecorView(), text);
        while (!(view instanceof CardView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(100);
    }

    /** Taps an entry of the popup menu last shown. */
    public static void tapMenu(int entry) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(entry).performClick();
        idle(100);
    }

    /** Title and message of the dialog last shown, joined by " | ". */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + " | "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    /** A GET of the stand-in's cloud as the producer: the response body. */
    public static String cloudGet(String path) throws IOException {
        return http("GET", StandIn.cloudUrl + path, "Basic " + java.util.Base64.getEncoder()
                .encodeToString("producer:capture123".getBytes(StandardCharsets.UTF_8)), null);
    }

    /** One request with the given Authorization and body: the response body. */
    public static String http(String method, String url, String authorization, String body) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", authorization);
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/vnd.api+json");
            http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The text of the snackbar shown in the activity, or null. */
    public static String snackbar(MainActivity activity) {
        View text = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
