/*
 * Checks the splash timing by moving the main looper's clock by hand. The destination is still the
 * splash at 1900 ms and is sign-in after another 200 ms, so the switch must happen between 1.9 and
 * 2.1 seconds.
 */
package com.braromex.svcapture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.braromex.svcapture.ui.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app opens on the splash screen and moves to sign-in after two seconds. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashMovesToSignInAfterTwoSeconds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavController nav = ((NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment)).getNavController();
        assertEquals(R.id.splashFragment, nav.getCurrentDestination().getId());
        // idleFor advances Robolectric's paused clock and runs only the tasks that fall due within
        // that span, so no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(R.id.splashFragment, nav.getCurrentDestination().getId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(R.id.signInFragment, nav.getCurrentDestination().getId());
    }
}
