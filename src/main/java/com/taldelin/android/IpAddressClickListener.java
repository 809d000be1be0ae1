package com.taldelin.android;

import android.view.View;
import android.widget.EditText;

class IpAddressClickListener implements View.OnClickListener {
    final RegisterActivity activity;
    final EditText ipInput;

    IpAddressClickListener(RegisterActivity activity, EditText ipInput) {
        this.activity = activity;
        this.ipInput = ipInput;
    }

    /**
     * The typed address is stored in scanAddress, which the scan passes to scanForXboxes. It
     * must be set before startScan.
     */
    @Override
    public void onClick(View view) {
        this.activity.scanAddress = this.ipInput.getText().toString();
        this.activity.startScan();
    }
}
