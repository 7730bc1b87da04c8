/*
 * Launches MainActivity under Robolectric with the app's cloud URL set to StandIn's, lets two
 * seconds of main-looper time pass so the splash can move on, then prints the visible text of the
 * window. print walks the view tree depth first and skips a hidden view together with its whole
 * subtree. For each TextView it prints the class, the resource entry name and the text, or the
 * hint in brackets when the text is empty.
 */
package com.braromex.svcapture;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braromex.svcapture.repository.PreferenceManager;
import com.braromex.svcapture.ui.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way a launcher does, under Robolectric, pointed at the stand-in server, lets
 * the splash pass and prints what the sign-in screen shows. Run: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StandIn.start();
        // Saved before the activity is built, so the override is already stored when MainActivity
        // starts.
        PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).saveOverriddenBaseCloudURL(StandIn.cloudUrl);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of looper time, the same splash delay that SplashTest checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A view without an id prints an empty name, because getResourceEntryName needs a real
            // resource id.
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + view.getClass().getSimpleName() + " " + name + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
