/*
 * Settings screen for one stored profile, whose UUID comes as an extra on the hosting activity's
 * intent. It fills the video quality and manual host preferences from the profile and hands
 * changes to listener classes that write them back through the shared profile field. Gamertag,
 * console name and device ID show as summaries, and a tap on the connection test runs it for this
 * profile.
 */
package com.taldelin.android;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class ProfileSettingsFragment extends PreferenceFragmentCompat
{
    /**
     * Built in onCreatePreferences and read by the change listeners, so it must be set before any
     * preference change arrives.
     */
    XboxProfile profile;

    @Override
    public void onCreatePreferences(final Bundle bundle, final String rootKey) {
        this.setPreferencesFromResource(com.taldelin.android.sideload.R.xml.pref_profile_settings, rootKey);
        this.profile = new XboxProfile(this.getActivity().getIntent().getStringExtra("com.taldelin.android.param.profile_uuid"));
        this.getActivity().setTitle(String.format("Settings for %s", this.profile.getProfileName()));
        final ListPreference listPreference = (ListPreference)this.findPreference("pref_video_quality");
        listPreference.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
        listPreference.setValue(this.profile.getVideoQuality());
        listPreference.setOnPreferenceChangeListener(new VideoQualityChangeListener(this));
        final EditTextPreference editTextPreference = (EditTextPreference)this.findPreference("pref_manual_network_host");
        editTextPreference.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
        // getManualXboxIp must not return null, as its length is read; both branches put the
        // stored text, or an empty one, into the field.
        final String manualXboxIp = this.profile.getManualXboxIp();
        String hostText;
        if (manualXboxIp.length() > 0) {
            hostText = manualXboxIp;
        }
        else {
            hostText = "";
        }
        editTextPreference.setText(hostText);
        editTextPreference.setOnPreferenceChangeListener(new HostChangeListener(this));
        final Preference gamertagPreference = this.findPreference("pref_gamertag");
        final Preference consoleNamePreference = this.findPreference("pref_console_name");
        final Preference deviceIdPreference = this.findPreference("pref_device_id");
        gamertagPreference.setSummary(this.profile.getGamerTag());
        consoleNamePreference.setSummary(this.profile.getXboxName());
        deviceIdPreference.setSummary(this.profile.getXboxDeviceId());
        // The test uses the profile as loaded here, with the hosting activity as context.
        this.findPreference("pref_connection_test").setOnPreferenceClickListener(preference -> {
            new ConnectionTester(this.getActivity()).runTest(this.profile);
            return true;
        });
    }
}
