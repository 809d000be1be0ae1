/*
 * Runs a blocking native scan that also covers the activity's scanAddress and stores the found
 * devices on the activity. It then clears scanning and posts ScanResultsRunnable to the UI thread
 * to show the devices.
 */
package com.taldelin.android;

class XboxScanRunnable implements Runnable {
    final RegisterActivity activity;

    XboxScanRunnable(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Set here and cleared by RegisterResultRunnable once a registration result has been
        // shown.
        activity.registering = true;
        activity.devices = XboxNativeBridge.scanForXboxes(activity.scanAddress);

        activity.scanning = false;
        activity.runOnUiThread(new ScanResultsRunnable(this));
    }
}
