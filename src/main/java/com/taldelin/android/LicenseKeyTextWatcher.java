/*
 * Watches the license key field and toggles the unlock button on each edit, with afterTextChanged
 * doing the work.
 */
package com.taldelin.android;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

class LicenseKeyTextWatcher implements TextWatcher {
    final LicenseEntryClickListener outer;
    final EditText licenseText;
    final Button unlockButton;
    LicenseKeyTextWatcher(LicenseEntryClickListener outer, EditText licenseText, Button unlockButton) {
        this.outer = outer;
        this.licenseText = licenseText;
        this.unlockButton = unlockButton;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * The length is read from the field itself, so deleting back to 15 characters disables the
     * button again.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Only enable the unlock button once at least 16 characters are entered
        unlockButton.setEnabled(licenseText.getText().length() >= 16);
    }
}
