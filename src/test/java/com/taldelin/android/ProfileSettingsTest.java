/*
 * Opens ProfileConfigActivity for a profile registered from one console line. It checks that the
 * preferences show the profile's details, write choices back to the XboxProfile and run a
 * connection test. open() must run first in each test, since it writes the console file, registers
 * the profile and sets the fields the helpers use. Each preference click and dialog action is
 * followed by idling the main looper, so that dialogs appear and values update before the
 * assertions read them.
 */
package com.taldelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.taldelin.android.sideload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 8: a profile's settings and its connection test. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {
    /**
     * Set by open() and read after each change, to check that the value was stored on the profile.
     */
    private XboxProfile profile;
    private PreferenceFragmentCompat fragment;

    private void open() throws Exception {
        StandIn.consoles("console Xbox1 192.168.1.20 DEV1 0", "account TOKEN1 Gamer1");
        profile = StandIn.register("", 0, "TOKEN1");
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileConfigActivity.class)
                .putExtra("com.taldelin.android.param.profile_uuid", profile.getUuid());
        fragment = (PreferenceFragmentCompat) Robolectric.buildActivity(ProfileConfigActivity.class, intent).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void settingsAreStoredOnTheProfileAndItsDetailsShown() throws Exception {
        open();
        assertEquals("Gamer1", fragment.findPreference("pref_gamertag").getSummary().toString());
        assertEquals("Xbox1", fragment.findPreference("pref_console_name").getSummary().toString());
        assertEquals("DEV1", fragment.findPreference("pref_device_id").getSummary().toString());

        click("pref_video_quality");
        // Picks list position 2, which these assertions expect to be the medium entry with the
        // summary Medium.
        dialog().getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("medium", profile.getVideoQuality());
        assertEquals("Medium", fragment.findPreference("pref_video_quality").getSummary().toString());

        click("pref_manual_network_host");
        ((EditText) dialog().findViewById(android.R.id.edit)).setText("10.0.0.5");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("10.0.0.5", profile.getManualXboxIp());
    }

    @Test
    public void connectionTestOfAnUnknownConsoleSaysNotFound() throws Exception {
        open();
        // Replaces the console file after opening, so the profile's DEV1 console is absent when
        // the test runs.
        StandIn.consoles("console Other 192.168.1.30 DEV2 0");
        click("pref_connection_test");
        StandIn.waitUntil(() -> StandIn.dialogTexts().contains("The console could not be found."));
        assertTrue(StandIn.dialogTexts().startsWith("Connection test\n"));
    }

    private void click(final String key) {
        final Preference preference = fragment.findPreference(key);
        preference.performClick();
        // Idling lets the dialog or activity started by the click appear before the caller reads
        // it.
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) StandIn.latestDialog();
    }
}
