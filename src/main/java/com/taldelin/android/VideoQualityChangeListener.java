/*
 * Writes the new video quality value into the fragment's profile; returning true lets the list
 * preference store and show the choice.
 */
package com.taldelin.android;

import androidx.preference.Preference;

class VideoQualityChangeListener implements Preference.OnPreferenceChangeListener {
    final ProfileSettingsFragment fragment;
    VideoQualityChangeListener(ProfileSettingsFragment fragment){this.fragment=fragment;}

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        this.fragment.profile.setVideoQuality((String)newValue);
        return true;
    }
}
