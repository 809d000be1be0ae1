/*
 * Posts a FinishActivityRunnable to the LicenseActivity's UI thread, so the activity finishes
 * there whichever thread runs this.
 */
package com.taldelin.android;

class UiFinishDispatcherRunnable implements Runnable {
    final LicenseResultRunnable owner;
    UiFinishDispatcherRunnable(LicenseResultRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.activity.runOnUiThread(new FinishActivityRunnable(this));
    }
}
