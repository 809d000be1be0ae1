package com.taldelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashOpensFirstRunThenHome() throws Exception {
        assertEquals(FirstRunActivity.class.getName(), screenAfterSplash());
        AppPreferences.setPersistFlags(RuntimeEnvironment.getApplication(), 0x1);
        assertEquals(HomeActivity.class.getName(), screenAfterSplash());
    }

    /** Starts the launcher activity and waits for the screen it opens, which takes 3 s. */
    private static String screenAfterSplash() throws Exception {
        final long start = System.currentTimeMillis();
        final Activity splash = Robolectric.buildActivity(TaldeLinStartup.class).setup().get();
        StandIn.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(System.currentTimeMillis() - start >= 3000);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }
}
