package com.taldelin.android;

import android.view.View;
import android.widget.Spinner;

class DeviceSpinnerListener implements View.OnClickListener {
    final RegisterActivity activity;
    final Spinner spinner;

    DeviceSpinnerListener(RegisterActivity activity2, Spinner spinner2) {
        this.activity = activity2;
        this.spinner = spinner2;
    }

    /**
     * The spinner position indexes devices directly, so spinner entries must stay in the same
     * order as that array.
     */
    @Override
    public void onClick(View view) {
        RegisterActivity.selectedDevice = this.activity.devices[this.spinner.getSelectedItemPosition()];
        this.activity.startMsaLogin();
    }
}
