/*
 * XboxScanRunnable posts this to the UI thread when a scan ends, and it lets the activity present
 * the found devices through chooseDevice.
 */
package com.taldelin.android;

class ScanResultsRunnable implements Runnable {
    final XboxScanRunnable scanTask;

    ScanResultsRunnable(XboxScanRunnable scanTask) {
        this.scanTask = scanTask;
    }

    @Override
    public void run() {
        scanTask.activity.chooseDevice();
    }
}
