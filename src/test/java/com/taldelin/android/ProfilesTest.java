/*
 * Checks the console profiles list reached from Home's navigation drawer, with two consoles
 * registered in setUp. setUp writes both consoles and accounts, registers each by index, names
 * them, then opens ProfilesActivity through the drawer item and StandIn.startNext. Rows are read
 * by adapter position, and the checked radio button marks the current profile. Home is kept in an
 * ActivityController so a test can pause and resume it and see the drawer header follow the
 * current profile.
 */
package com.taldelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.taldelin.android.sideload.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 7: the console profiles screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    private ActivityController<HomeActivity> home;
    private ProfilesActivity profiles;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        StandIn.firstHomeDone(true);
        StandIn.consoles("console Xbox10 192.168.1.10 DEV10 0", "console Xbox9 192.168.1.9 DEV9 0",
                "account T10 GamerTen", "account T9 GamerNine");
        // register returns the current profile, which right after registering is the new one, so
        // each name lands on its own profile and Xbox 9 ends as current.
        StandIn.register("", 0, "T10").setProfileName("Xbox 10");
        StandIn.register("", 1, "T9").setProfileName("Xbox 9");
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        ((NavigationView) home.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profiles, 0);
        profiles = (ProfilesActivity) StandIn.startNext(home.get());
        list = profiles.findViewById(R.id.profiles_recycler_view);
    }

    @Test
    public void listsInNaturalOrderAndTappingARowMakesItCurrent() throws Exception {
        // Natural order puts 9 before 10, unlike plain string order; each row shows the profile
        // name, then the console name.
        assertEquals("Xbox 9\nXbox9\nXbox 10\nXbox10\n", StandIn.texts(list));
        assertTrue(checked(0));

        row(1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(checked(1) && !checked(0));
        // Pausing and resuming Home makes it show the header for the newly current profile, which
        // must now name the other account.
        home.pause().resume();
        final View header = ((NavigationView) home.get().findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("GamerTen\non Xbox10\n", StandIn.texts(header));
    }

    @Test
    public void longPressDeletesTheRow() throws Exception {
        row(0).performLongClick();
        // A long press opens a dialog list of actions whose first item is Delete.
        final ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("Delete", menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals("Xbox 10\nXbox10\n", StandIn.texts(list));
        // Checks that the deletion reached the stored profiles and not only the adapter.
        assertEquals(1, XboxProfile.getProfiles().length);
    }

    @Test
    public void theSettingsButtonOpensThatProfilesSettings() throws Exception {
        row(1).findViewById(R.id.profile_row_settings).performClick();
        final Activity settings = StandIn.startNext(profiles);
        assertEquals(ProfileConfigActivity.class, settings.getClass());
        // The settings title uses the profile name, not the console name.
        assertEquals("Settings for Xbox 10", settings.getTitle().toString());
    }

    private View row(final int position) {
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, so an
        // unbound row fails here with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean checked(final int position) {
        return ((RadioButton) row(position).findViewById(R.id.profile_row_checked)).isChecked();
    }
}
