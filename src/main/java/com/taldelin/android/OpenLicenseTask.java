/*
 * Opens LicenseActivity from homeActivity, building the intent from the application context; as a
 * Runnable it can be posted or run directly.
 */
package com.taldelin.android;

import android.content.Intent;

class OpenLicenseTask implements Runnable {
    final HomeActivity homeActivity;

    OpenLicenseTask(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void run() {
        // Start licence viewer activity
        Intent licenseIntent = new Intent(homeActivity.getApplicationContext(), LicenseActivity.class);
        homeActivity.startActivity(licenseIntent);
    }
}
