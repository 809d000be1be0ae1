/*
 * Runs the native license check synchronously on whatever thread executes it, then posts a
 * LicenseResultRunnable carrying the result to the LicenseActivity's UI thread.
 */
package com.taldelin.android;

import android.app.Activity;

class LicenseValidationRunnable implements Runnable {
    final LicenseActivity activity;
    final String license;
    final Activity hostActivity;

    LicenseValidationRunnable(LicenseActivity activity, String license, Activity hostActivity) {
        this.activity = activity;
        this.license = license;
        this.hostActivity = hostActivity;
    }

    @Override
    public void run() {
        final XboxNativeBridge.LicenseValidationResult result = XboxNativeBridge.validateLicense(license);
        activity.runOnUiThread(new LicenseResultRunnable(this, result));
    }
}
