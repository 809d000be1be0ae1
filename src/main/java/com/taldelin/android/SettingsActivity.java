/*
 * Shows the settings screen: sets up the toolbar with an Up arrow and puts a new SettingsFragment
 * into its container.
 */
package com.taldelin.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.taldelin.android.sideload.R;

/**
 * Hosts SettingsFragment, opened from the home screen's drawer.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.activityToolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the container, so it holds one SettingsFragment
        // after onCreate, even when the activity is recreated.
        transaction.replace(R.id.settings_container, new SettingsFragment());
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's Up arrow behaves the same as Back.
        if (menuItem.getItemId() != android.R.id.home) {
            // Other items, such as any a fragment adds, go to the default handling.
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }
}
