/*
 * Switches the LicenseActivity to the license entry layout and wires its field and unlock button.
 * The button starts disabled, a text watcher enables it once the key is long enough, and a click
 * on it submits the key.
 */
package com.taldelin.android;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taldelin.android.sideload.R;

class LicenseEntryClickListener implements View.OnClickListener {
    final LicenseActivity activity;
    final Activity hostActivity;

    LicenseEntryClickListener(LicenseActivity activity, Activity hostActivity) {
        this.activity = activity;
        this.hostActivity = hostActivity;
    }

    @Override
    public void onClick(View v) {
        activity.showLayout(R.layout.licence_entry);

        EditText licenseText = (EditText)activity.findViewById(R.id.license_text_entry);
        licenseText.setOnFocusChangeListener(new LicenseEntryFocusListener(this));

        Button unlockButton = (Button)activity.findViewById(R.id.license_unlock_button);
        unlockButton.setEnabled(false);
        // The watcher is attached only after the button is found and disabled, because it needs
        // that button to toggle.
        unlockButton.setOnClickListener(new LicenseUnlockClickListener(this, licenseText));

        licenseText.addTextChangedListener(new LicenseKeyTextWatcher(this, licenseText, unlockButton));
    }
}
