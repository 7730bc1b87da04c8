/*
 * Drives the sign-in screen through AppRun helpers in four cases: manual sign-in with an empty, a
 * refused and an accepted password; automatic sign-in on a new launch; log-out from two menus; and
 * the conditions under which automatic sign-in runs. Each test starts from AppRun.reset() or
 * AppRun.signedIn(). Each then checks the navigation destination, the fields PreferenceManager
 * holds, and the toast or snackbar text. Sign-in answers arrive asynchronously, so results that
 * depend on the server are awaited with waitFor before they are read.
 */
package com.braromex.svcapture.ui.auth;

import static com.braromex.svcapture.AppRun.nav;
import static com.braromex.svcapture.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.braromex.svcapture.AppRun;
import com.braromex.svcapture.R;
import com.braromex.svcapture.StandIn;
import com.braromex.svcapture.repository.PreferenceManager;
import com.braromex.svcapture.ui.MainActivity;
import com.braromex.svcapture.util.CachedLogin;

import live.fantag.fantagcapture.FantagCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** Job 2: empty field, refused password, then a sign-in that stores the user and sets up the library. */
    @Test
    public void signInStoresUserAndOpensGameList() throws Exception {
        // The returned PreferenceManager is read again at the end, so the assertions see exactly
        // what the sign-in wrote into it.
        PreferenceManager prefs = AppRun.reset();
        MainActivity activity = AppRun.launch();
        assertEquals(R.id.signInFragment, nav(activity).getCurrentDestination().getId());
        // The label joins the version text with StandIn's cloud URL, so changing either the app
        // version or the configured cloud root breaks this check.
        assertEquals("Version 1.2.0 - " + StandIn.cloudUrl,
                ((TextView) activity.findViewById(R.id.versionLabel)).getText().toString());

        AppRun.signIn(activity, "producer@braromex.test", "");
        // The toast is read right after the tap with no wait, so the empty-field refusal has to be
        // shown synchronously.
        assertEquals("Invalid Input.Field can't be empty", ShadowToast.getTextOfLatestToast());

        AppRun.signIn(activity, "producer@braromex.test", "wrong");
        // A wrong password needs a round trip to the server, so the test waits for the snackbar
        // before reading its text.
        waitFor(() -> AppRun.snackbar(activity) != null);
        assertEquals("Invalid e-mail or password.", AppRun.snackbar(activity));
        // A refused sign-in must leave no user stored.
        assertNull(prefs.getUserName());

        AppRun.signIn(activity, "producer@braromex.test", "capture123");
        waitFor(() -> nav(activity).getCurrentDestination().getId() == R.id.selectGameFragment);
        // These values come from the server's answer for this account: name "producer", user id
        // 101, organisation id 17.
        assertEquals("producer", prefs.getUserName());
        assertEquals("101", prefs.getUserId());
        assertEquals("17", prefs.getOrganizationId());
        // A fresh CachedLogin over the application context reads the store the app wrote, so it
        // sees the password the sign-in cached.
        CachedLogin cache = new CachedLogin(RuntimeEnvironment.getApplication());
        assertEquals("capture123", cache.password());
        assertTrue(cache.hasRecentValidLogin("producer@braromex.test", "capture123"));
        // The recent-login check is keyed by user name: another user with the same password is not
        // recognised.
        assertFalse(cache.hasRecentValidLogin("assistant@braromex.test", "capture123"));
        // Overwriting the cached-login entry in the preferences file named after app_name with an
        // old timestamp makes the same login stale. The following check must then fail.
        activity.getSharedPreferences(activity.getString(R.string.app_name), 0).edit().putString(
                "CACHED_LOGIN_PREFERENCE_IDENTIFIER", "[{userName:'producer@braromex.test',date:'2020-01-01T00:00:00Z'}]").commit();
        assertFalse(cache.hasRecentValidLogin("producer@braromex.test", "capture123"));
        // Setting up the capture library finishes after navigation, so the test waits until the
        // library reports the account's namespace.
        waitFor(() -> "braromex-club".equals(FantagCapture.instance.getNameSpace()));
    }

    /** Job 3: started again, the app signs in by itself with the remembered user and password. */
    @Test
    public void startAgainSignsInByItself() throws Exception {
        AppRun.signedIn();
        // reset runs between the two launches, yet the new activity has to reach the game list
        // with no taps, so the remembered credentials must survive it.
        AppRun.reset();
        MainActivity again = AppRun.launch();
        waitFor(() -> nav(again).getCurrentDestination().getId() == R.id.selectGameFragment);
        assertEquals("producer", PreferenceManager.getInstance(again).getUserName());
    }

    /** Job 6: log out from the game list's menu and from the capture-mode screen's menu. */
    @Test
    public void logOutFromGameListAndCaptureModeMenus() throws Exception {
        MainActivity activity = AppRun.signedIn();
        // The menu view opens the overflow, and tapMenu chooses the logout item of the menu that
        // click opened.
        activity.findViewById(R.id.menu).performClick();
        AppRun.tapMenu(R.id.logout);
        // Log-out is checked without waiting, so navigating back to sign-in and clearing the
        // preferences both happen synchronously on the tap.
        assertEquals(R.id.signInFragment, nav(activity).getCurrentDestination().getId());
        PreferenceManager prefs = PreferenceManager.getInstance(activity);
        assertNull(prefs.getUserName());
        assertNull(prefs.getOrganizationId());

        // The second account signs in with a bare user name instead of an e-mail.
        AppRun.signIn(activity, "assistant", "tagging456");
        waitFor(() -> nav(activity).getCurrentDestination().getId() == R.id.selectGameFragment);
        // The pause lets the game cards load before the card whose text begins "Eagles at" is
        // tapped.
        AppRun.idle(1500);
        AppRun.tapCard(activity, "Eagles at");
        assertEquals(R.id.fantagFragment, nav(activity).getCurrentDestination().getId());
        activity.findViewById(R.id.menu).performClick();
        AppRun.tapMenu(R.id.logout);
        assertEquals(R.id.signInFragment, nav(activity).getCurrentDestination().getId());
        assertNull(prefs.getUserName());
        assertNull(prefs.getUserId());
    }

    /**
     * Auto sign-in needs both the stored user name and the cached password: none after a log-out
     * (the cached password stays), and a cached password the cloud refuses shows its message.
     */
    @Test
    public void autoSignInNeedsStoredUserAndAcceptedCachedPassword() throws Exception {
        PreferenceManager prefs = AppRun.reset();
        prefs.saveUserPrefence("producer", "101", "17", "capture123");
        // After log-out the password is still cached but no user name is stored, which covers the
        // first half of the rule.
        prefs.logOut();
        new CachedLogin(RuntimeEnvironment.getApplication()).markSuccessfulLogin("producer", "capture123");
        MainActivity activity = AppRun.launch();
        // There is nothing to wait for here, so the test idles one second and then checks that no
        // attempt ran: still on sign-in, and no snackbar.
        AppRun.idle(1000);
        assertEquals(R.id.signInFragment, nav(activity).getCurrentDestination().getId());
        assertNull(AppRun.snackbar(activity));

        // Now a user is stored but the cached password is one the server refuses, so the automatic
        // attempt runs and shows the refusal.
        prefs.saveUserPrefence("producer", "101", "17", "old-password");
        new CachedLogin(RuntimeEnvironment.getApplication()).markSuccessfulLogin("producer", "old-password");
        MainActivity again = AppRun.launch();
        waitFor(() -> AppRun.snackbar(again) != null);
        assertEquals("Invalid e-mail or password.", AppRun.snackbar(again));
        assertEquals(R.id.signInFragment, nav(again).getCurrentDestination().getId());
    }
}
