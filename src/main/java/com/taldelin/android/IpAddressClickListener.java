package com.taldelin.android;

import android.view.View;
import android.widget.EditText;

class IpAddressClickListener implements View.OnClickListener {
    final RegisterActivity activity;
    final EditText ipInput;

    IpAddressClickListener(RegisterActivity activity2, EditText ipInput2) {
        this.activity = activity2;
        this.ipInput = ipInput2;
    }

    /**
     * The typed address is stored in pendingMessage, which the scan passes to scanForXboxes. It
     * must be set before startScan.
     */
    @Override
    public void onClick(View view) {
        this.activity.pendingMessage = this.ipInput.getText().toString();
        this.activity.startScan();
    }
}
