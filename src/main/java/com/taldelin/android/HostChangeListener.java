/*
 * Stores the manual host text typed on the settings screen into the fragment's profile; returning
 * true lets the preference keep it.
 */
package com.taldelin.android;

import androidx.preference.Preference;

class HostChangeListener implements Preference.OnPreferenceChangeListener {
    final ProfileSettingsFragment fragment;
    HostChangeListener(ProfileSettingsFragment fragment){this.fragment=fragment;}

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        this.fragment.profile.setManualXboxIp((String)newValue);
        return true;
    }
}
