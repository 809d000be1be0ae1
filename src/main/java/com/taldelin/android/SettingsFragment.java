/*
 * Builds the settings screen from the pref_settings XML and attaches behavior to individual
 * preferences. The controller-mode list shows its chosen entry as its summary, and the version
 * entry shows the app's version name and code. The profile entry follows the current on-screen
 * controller profile through LiveData, and three entries open the profile editor, a support mail
 * or the website. Every preference is looked up by key, so these keys must match the ones in the
 * XML resource.
 */
package com.taldelin.android;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.taldelin.android.OnScreenController.OscSettingsActivity;
import com.taldelin.android.OnScreenController.model.OscProfileEntity;
import com.taldelin.android.OnScreenController.model.ProfileViewModel;

public class SettingsFragment extends PreferenceFragmentCompat {

    private LiveData<OscProfileEntity> profileLiveData;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(com.taldelin.android.sideload.R.xml.pref_settings, rootKey);

        // findPreference gives null for a key the XML does not define, and the next line would
        // then throw.
        final ListPreference controllerModePreference = (ListPreference) findPreference("pref_onscreen_controller_mode");
        // SimpleSummaryProvider shows the selected entry's text as the summary, or a not-set text
        // when nothing is selected.
        controllerModePreference.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());

        Preference versionPreference = findPreference("pref_software_version");

        // Fallbacks for a failed package lookup, which make the summary read "v (build -1)".
        String version_name = "";
        int version_code = -1;
        try {
            // Looks up this app's own package, with flags 0 requesting no extra details.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0 );
            version_name = packageInfo.versionName;
            version_code = packageInfo.versionCode;
        } catch( PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        versionPreference.setSummary(String.format("v%s (build %d)", version_name, version_code));

        Preference currentProfilePreference = findPreference("pref_osc_profile");
        // ViewModelProviders.of(this) scopes the ViewModel to this fragment, so it is kept across
        // configuration changes of the fragment.
        profileLiveData = ViewModelProviders.of(this).get(ProfileViewModel.class).getCurrentProfile();
        // Using the fragment as lifecycle owner delivers changes only while the fragment is at
        // least started, and removes the observer when the fragment is destroyed.
        profileLiveData.observe(this, new Observer<OscProfileEntity>() {
            @Override
            public void onChanged(OscProfileEntity currentProfile) {
                // A null profile leaves the previous summary in place.
                if(currentProfile != null){
                    currentProfilePreference.setSummary(String.format("Current Profile:  %s", currentProfile.name));
                }
            }
        });
        currentProfilePreference.setOnPreferenceClickListener(new OnOscProfileClickListener());

        Preference techSupportPreference = findPreference("pref_tech_support");
        techSupportPreference.setOnPreferenceClickListener(new OnTechSupportClickListener());

        Preference websitePreference = findPreference("pref_website");
        websitePreference.setOnPreferenceClickListener(new OnWebsiteClickListener());
    }

    class OnOscProfileClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(getActivity(), OscSettingsActivity.class);
            startActivity(intent);

            // Returning true marks the click as handled.
            return true;
        }
    }
    class OnTechSupportClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Unlike the registration error path, this passes no message and no collected logs.
            SupportMailer.sendDebugInfo(getActivity(), null, null);

            return true;
        }
    }

    class OnWebsiteClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // ACTION_VIEW with an https URI lets the system choose an app that can open web links.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://vendor.example"));
            startActivity(intent);

            return true;
        }
    }
}
