/*
 * Checks the app settings screen: the version summary, the summary of the current on-screen
 * profile, and where the profile, support and website entries lead. A fresh on-screen database
 * means the summary starts at Default. Creating and activating a profile through another
 * ProfileViewModel must then update the summary live, which is awaited with StandIn.waitUntil.
 * Each link is checked only through the intent it starts, taken off the activity's shadow in
 * order.
 */
package com.taldelin.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.Preference;

import com.taldelin.android.OnScreenController.OscSettingsActivity;
import com.taldelin.android.OnScreenController.model.ProfileViewModel;
import com.taldelin.android.sideload.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void newDatabase() throws Exception {
        // Without clearing the database singleton, a profile made by another test could already be
        // current here.
        StandIn.newOscDatabase();
    }

    @Test
    public void settingsShowVersionProfileAndLinks() throws Exception {
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final SettingsFragment fragment =
                (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        assertEquals("v1.0 (build 1)", fragment.findPreference("pref_software_version").getSummary().toString());

        final Preference profile = fragment.findPreference("pref_osc_profile");
        // The expected text has two spaces after the colon; String.valueOf turns a summary that is
        // not yet set into "null" instead of throwing.
        StandIn.waitUntil(() -> "Current Profile:  Default".equals(String.valueOf(profile.getSummary())));
        final ProfileViewModel profiles = new ProfileViewModel(activity.getApplication());
        // A second view model on the same application writes to the same database, and the
        // fragment is expected to pick up the new current profile.
        profiles.createProfile("Mine");
        profiles.activateProfile("Mine");
        StandIn.waitUntil(() -> "Current Profile:  Mine".equals(String.valueOf(profile.getSummary())));
        profile.performClick();
        assertEquals(OscSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The support entry must start a SENDTO intent with a mailto address.
        fragment.findPreference("pref_tech_support").performClick();
        final Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        fragment.findPreference("pref_website").performClick();
        final Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://vendor.example", web.getDataString());
    }
}
