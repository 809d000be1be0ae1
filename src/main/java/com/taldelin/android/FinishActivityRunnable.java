/*
 * Finishes the LicenseActivity reached through the dispatcher, its LicenseResultRunnable and that
 * runnable's LicenseValidationRunnable.
 */
package com.taldelin.android;

class FinishActivityRunnable implements Runnable {
    final UiFinishDispatcherRunnable owner;
    FinishActivityRunnable(UiFinishDispatcherRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.owner.activity.finish();
    }
}
