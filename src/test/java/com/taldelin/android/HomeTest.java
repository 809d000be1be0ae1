/*
 * Checks the home screen through Robolectric: the action button and drawer header with and without
 * a registered profile, the toolbar button that opens the navigation drawer, the screens its items
 * start, and the support button of the shared alert dialog. Every test sets the first-Home flag
 * first so only the behaviour under test runs. The drawer checks call settle so the slide
 * animation finishes before the drawer state is read.
 */
package com.taldelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.taldelin.android.sideload.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before
    public void skipFirstRunWork() throws Exception {
        // The update check and announcements of the first Home are other jobs' tests.
        StandIn.firstHomeDone(true);
    }

    @Test
    public void noProfileAsksToRegister() {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final Button button = home.findViewById(R.id.actionButton);
        assertEquals(home.getString(R.string.home_register), button.getText().toString());
        assertEquals(View.GONE, header(home).getVisibility());

        // With no profile, clicking the button starts registration; getNextStartedActivity pops
        // the intent Robolectric recorded.
        button.performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeredProfileShowsPlayAndHeader() throws Exception {
        // Seeded before buildActivity so setup already sees a registered profile; the registered
        // token TOKEN1 matches the account line, so the header shows Gamer1 and the console name
        // after "on".
        StandIn.consoles("console Living-Room 10.0.0.5 DEV1 0", "account TOKEN1 Gamer1");
        StandIn.register("", 0, "TOKEN1");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(home.getString(R.string.home_play),
                ((Button) home.findViewById(R.id.actionButton)).getText().toString());
        assertEquals(View.VISIBLE, header(home).getVisibility());
        assertEquals("Gamer1", ((TextView) header(home).findViewById(R.id.nav_gamertag)).getText().toString());
        assertEquals("on Living-Room", ((TextView) header(home).findViewById(R.id.nav_console)).getText().toString());
    }

    @Test
    public void menuButtonOpensDrawerWhoseItemsOpenTheirScreens() {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final Toolbar toolbar = home.findViewById(R.id.activityToolbar);
        // The toolbar's navigation icon is an ImageButton child, so clicking every such child
        // opens the drawer without looking the button up by id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle(home);
        assertTrue(home.drawerLayout.isDrawerOpen(Gravity.START));

        final NavigationView navigation = home.findViewById(R.id.nav_view);
        final int[] items = {R.id.nav_profiles, R.id.nav_register, R.id.nav_settings, R.id.nav_licensing, R.id.nav_help};
        final Class<?>[] screens = {ProfilesActivity.class, RegisterActivity.class, SettingsActivity.class,
                LicenseActivity.class, HelpActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Each item is fired through the menu and its started intent checked at the same index
            // in screens, so the two arrays must stay aligned entry by entry.
            navigation.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // Choosing an item also closes the drawer, but the slide only completes once settle has
        // drawn frames over time.
        settle(home);
        assertFalse(home.drawerLayout.isDrawerOpen(Gravity.START));
    }

    @Test
    public void errorDialogSupportButtonMailsTheMessage() {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The support button must both dismiss the dialog and start a mailto SENDTO intent whose
        // body carries the error message, the device name and the version text.
        final Dialog dialog = UiUtils.showAlertDialog(home, null, "Could not connect", "Failed to connect to Xbox: 4004 (0x0)", null);
        dialog.findViewById(R.id.alert_button_support).performClick();
        assertFalse(dialog.isShowing());
        final Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        final String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("Failed to connect to Xbox: 4004 (0x0)"));
        assertTrue(body.contains(UiUtils.getDeviceName()));
        assertTrue(body.contains("v1.0 (build 1)"));
    }

    /** The host's part: draws frames while time passes, so the drawer's slide runs. */
    private static void settle(final HomeActivity home) {
        final View decor = home.getWindow().getDecorView();
        // The bitmap matches the decor size so the whole view tree can be drawn into it; 20 rounds
        // of 50 ms advance the main looper by one second in all.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
    }

    private static View header(final HomeActivity home) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
    }
}
