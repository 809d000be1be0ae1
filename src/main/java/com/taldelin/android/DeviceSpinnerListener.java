/*
 * On click, takes the device at the spinner's selected position from the activity's scanned
 * devices array and stores it in the static selectedDevice. It then starts the login.
 */
package com.taldelin.android;

import android.view.View;
import android.widget.Spinner;

class DeviceSpinnerListener implements View.OnClickListener {
    final RegisterActivity activity;
    final Spinner spinner;

    DeviceSpinnerListener(RegisterActivity activity, Spinner spinner) {
        this.activity = activity;
        this.spinner = spinner;
    }

    @Override
    public void onClick(View view) {
        // Spinner positions are used directly as indexes into devices, so the spinner's items must
        // be in the same order as that array.
        RegisterActivity.selectedDevice = this.activity.devices[this.spinner.getSelectedItemPosition()];
        this.activity.startMsaLogin();
    }
}
