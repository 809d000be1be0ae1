/*
 * On an unlock click, hides the keyboard and passes the typed key as a plain string to
 * LicenseActivity.validateSerial.
 */
package com.taldelin.android;

import android.view.View;
import android.widget.EditText;

class LicenseUnlockClickListener implements View.OnClickListener {
    final LicenseEntryClickListener outer;
    final EditText licenseText;
    LicenseUnlockClickListener(LicenseEntryClickListener outer, EditText licenseText) {
        this.outer = outer;
        this.licenseText = licenseText;
    }

    @Override
    public void onClick(View v) {
        UiUtils.hideKeyboard(outer.hostActivity);

        String licenseKey = licenseText.getText().toString();
        outer.activity.validateSerial(licenseKey);
    }
}
