package com.taldelin.android;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the vendor's purchase page in the browser. Nothing here grants a licence.
 */
class PurchaseClickListener implements View.OnClickListener {
    final LicenseActivity activity;

    PurchaseClickListener(LicenseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://vendor.example/purchase"));
        activity.startActivity(intent);
    }
}
