/*
 * Drives the on-screen profile list through the real settings screen under Robolectric.
 * openProfiles starts SettingsActivity, clicks the current-profile preference and builds the
 * activity that click asked for. rows lays out the RecyclerView by hand so its children exist, and
 * list flattens them to names with a star on the checked row, which the test compares as plain
 * strings. Each change goes through a dialog or a context menu and is then awaited with
 * StandIn.waitUntil.
 */
package com.taldelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelin.android.OnScreenController.model.OscProfileEntity;
import com.taldelin.android.OnScreenController.model.ProfileViewModel;
import com.taldelin.android.sideload.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** Job 10: the on-screen profiles, opened from the settings screen's current-profile entry. */
@RunWith(RobolectricTestRunner.class)
public class OscProfilesTest {
    @Before
    public void newDatabase() {
        // Clears the database and view-model factory singletons left by the previous test, so this
        // test's list starts as just Default*, as the first assertion expects.
        StandIn.newOscDatabase();
    }

    /** Opens the on-screen profiles as the user does: settings, then the current-profile entry. */
    static AppCompatActivity openProfiles() throws Exception {
        final AppCompatActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        fragment.findPreference("pref_osc_profile").performClick();
        // The click only records an intent; startNext builds the activity it asked for, so the
        // returned screen is that activity rather than settings.
        final AppCompatActivity profiles = (AppCompatActivity) StandIn.startNext(settings);
        // Rows fill in after the screen is built; returning earlier would let list() read an empty
        // string.
        StandIn.waitUntil(() -> rows(profiles).size() > 0);
        return profiles;
    }

    static List<View> rows(final Activity profiles) {
        final RecyclerView list = profiles.findViewById(R.id.osc_profiles_recycler_view);
        // Measuring and laying out at a fixed 480 by 800 makes the list bind its rows before they
        // are read; only rows that fit in that area become children, so a long list would be cut
        // short.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        final List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Each row as its name, with "*" for the current one. */
    static String list(final Activity profiles) {
        final StringBuilder out = new StringBuilder();
        for (final View row : rows(profiles)) {
            out.append(((TextView) row.findViewById(R.id.osc_profile_row_name)).getText())
                    .append(((RadioButton) row.findViewById(R.id.osc_profile_row_checked)).isChecked() ? "*" : "")
                    .append(' ');
        }
        // trim drops the trailing space, so two rows give for example "Default* Racing", and no
        // rows give an empty string.
        return out.toString().trim();
    }

    private static void enterName(final String name) {
        // Assumes the latest dialog is the name prompt opened by the preceding menu or context
        // action; its editText takes the name and the positive button submits it.
        final AlertDialog dialog = (AlertDialog) StandIn.latestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void contextItem(final Activity profiles, final int row, final int item) {
        // The long click makes this row the context-menu target; the RoboMenuItem then carries the
        // given id, here a string resource id such as R.string.profile_rename, as the user's
        // choice.
        rows(profiles).get(row).performLongClick();
        profiles.onContextItemSelected(new RoboMenuItem(item));
    }

    @Test
    public void profilesAddActivateRenameDelete() throws Exception {
        final AppCompatActivity profiles = openProfiles();
        assertEquals("Default*", list(profiles));

        shadowOf(profiles).clickMenuItem(R.id.action_add_profile);
        enterName("Racing");
        // Adding keeps Default as current, so the new row appears unchecked.
        StandIn.waitUntil(() -> list(profiles).equals("Default* Racing"));
        // A second add with the same name must be refused with a message and leave the list
        // unchanged.
        shadowOf(profiles).clickMenuItem(R.id.action_add_profile);
        enterName("Racing");
        StandIn.waitUntil(() -> StandIn.dialogTexts().contains("A profile with this name already exists."));
        assertEquals("Default* Racing", list(profiles));

        // Tapping the second row makes it current, which must move the star to it.
        rows(profiles).get(1).performClick();
        StandIn.waitUntil(() -> list(profiles).equals("Default Racing*"));
        // A one-slot array lets the observer lambda write the value; reading the view model's
        // current profile confirms that the change was stored and not only drawn.
        final OscProfileEntity[] current = new OscProfileEntity[1];
        new ProfileViewModel(RuntimeEnvironment.getApplication()).getCurrentProfile()
                .observe(profiles, profile -> current[0] = profile);
        StandIn.waitUntil(() -> current[0] != null && current[0].name.equals("Racing"));

        // Renaming the current row keeps it current, so the star stays with the new name.
        contextItem(profiles, 1, R.string.profile_rename);
        enterName("Rally");
        StandIn.waitUntil(() -> list(profiles).equals("Default Rally*"));

        // Deleting the current profile leaves Default as current and shows a removal notice.
        contextItem(profiles, 1, R.string.profile_delete);
        StandIn.waitUntil(() -> list(profiles).equals("Default*"));
        assertTrue(StandIn.dialogTexts().contains("The profile was removed."));
    }
}
