/*
 * Download-button handler for the update dialog: on click it starts DownloadService for the APK
 * URL given at construction, whatever button index arrives.
 */
package com.taldelin.android.update;

import android.content.Context;
import android.content.DialogInterface;

final class DownloadClickListener implements DialogInterface.OnClickListener {
    final Context context;
    final String apkUrl;

    DownloadClickListener(Context context, String apkUrl) {
        this.context = context;
        this.apkUrl = apkUrl;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        UpdateDialog.startDownloadService(context, apkUrl);
    }
}
