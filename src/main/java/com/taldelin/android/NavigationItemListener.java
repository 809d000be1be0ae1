/*
 * Maps each drawer item on the home screen to the activity it opens, and always closes the drawer
 * afterwards.
 */
package com.taldelin.android;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;
import com.taldelin.android.sideload.R;

/**
 * Opens the screen of the tapped drawer item, then closes the drawer.
 */
class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {
    final Context context;
    final HomeActivity homeActivity;

    NavigationItemListener(Context context, HomeActivity homeActivity) {
        this.context = context;
        this.homeActivity = homeActivity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Stays null for an item not in the switch, which then opens nothing but still closes the
        // drawer.
        Class<?> screen = null;
        switch (item.getItemId()) {
            case R.id.nav_profiles:
                screen = ProfilesActivity.class;
                break;
            case R.id.nav_register:
                screen = RegisterActivity.class;
                break;
            case R.id.nav_settings:
                screen = SettingsActivity.class;
                break;
            case R.id.nav_licensing:
                screen = LicenseActivity.class;
                break;
            case R.id.nav_help:
                screen = HelpActivity.class;
                break;
        }

        if (screen != null) {
            homeActivity.startActivity(new Intent(context, screen));
        }

        // The drawer sits at the start edge, which is the left in left-to-right layouts.
        homeActivity.drawerLayout.closeDrawer(Gravity.START);
        // Returning true marks the item as handled and shows it as selected, for every item,
        // unknown ones included.
        return true;
    }
}
