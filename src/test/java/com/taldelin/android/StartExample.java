package com.taldelin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its user does: Robolectric makes the Application from the manifest, the
 * launcher activity runs, and the activity it asks for after the splash is started as the host
 * would. Prints that screen's class and visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        final Activity splash = Robolectric.buildActivity(TaldeLinStartup.class).setup().get();
        StandIn.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        final Activity activity = StandIn.startNext(splash);
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.print(StandIn.texts(activity.getWindow().getDecorView()));
    }
}
