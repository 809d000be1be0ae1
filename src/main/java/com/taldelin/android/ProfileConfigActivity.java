/*
 * Hosts the profile settings screens in settings_container. onCreate puts ProfileSettingsFragment
 * there as the root; a preference that names a fragment opens that fragment in its place on the
 * back stack, so back and up return through nested screens before leaving.
 */
package com.taldelin.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.taldelin.android.sideload.R;

public class ProfileConfigActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference preference) {
        // The preference's extras become the new fragment's arguments, and the calling fragment
        // becomes its target with request code 0.
        Bundle bundle = preference.getExtras();
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), preference.getFragment());
        fragment.setArguments(bundle);
        fragment.setTargetFragment(caller, 0);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settings_container, fragment);
        // Only nested screens go on the back stack; the root is added without it, so back from the
        // root closes the activity.
        transaction.addToBackStack(null);
        transaction.commit();
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.activityToolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settings_container, new ProfileSettingsFragment());
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }
}
