/*
 * A focus listener for the license key field that keeps a reference to the listener that created
 * it and takes no action on focus changes.
 */
package com.taldelin.android;

import android.view.View;

class LicenseEntryFocusListener implements View.OnFocusChangeListener {
    final LicenseEntryClickListener outer;
    LicenseEntryFocusListener(LicenseEntryClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Nothing to do on focus change
    }
}
