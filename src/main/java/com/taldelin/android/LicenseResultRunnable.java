/*
 * Applies a license validation result on the UI thread. It clears the licensing flag, closes the
 * progress dialog, and then shows either the success layout or an error alert.
 */
package com.taldelin.android;

import com.taldelin.android.sideload.R;

class LicenseResultRunnable implements Runnable {
    final LicenseValidationRunnable owner;
    final XboxNativeBridge.LicenseValidationResult result;
    LicenseResultRunnable(LicenseValidationRunnable owner, XboxNativeBridge.LicenseValidationResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        owner.activity.licensing = false;
        owner.activity.progressDialog.dismiss();
        // Success needs both error codes to be zero, and the alert shows each code as a positive
        // number.
        if (result.xboxError == 0 && result.serverError == 0) {
            owner.activity.showLayout(R.layout.license_success);
        }
        else {
            // The alert gets a UiFinishDispatcherRunnable, which finishes the activity, only when
            // fromIntent is set. Otherwise it gets null.
            UiUtils.showAlertDialog(owner.hostActivity, null,
                    String.format(owner.activity.getResources().getString(R.string.licensing_invalid), Math.abs(result.xboxError), Math.abs(result.serverError)),
                    null, !owner.activity.fromIntent ? null : new UiFinishDispatcherRunnable(this));
        }
    }
}
