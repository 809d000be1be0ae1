/*
 * Shows the update dialog and starts the download. The dialog's Download button, through
 * DownloadClickListener, calls startDownloadService, which passes the APK URL to DownloadService
 * as the "url" extra.
 */
package com.taldelin.android.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.taldelin.android.sideload.R;

class UpdateDialog {
    static void showUpdateDialog(Context context, String updateMessage, String apkUrl) {
        // Only an Activity that is not finishing can host the dialog; otherwise nothing is shown.
        if (canShowDialog(context)) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.android_auto_update_dialog_title)
                    .setMessage("")
                    .setPositiveButton(R.string.android_auto_update_dialog_btn_download,
                            new DownloadClickListener(context, apkUrl))
                    .setNegativeButton(R.string.android_auto_update_dialog_btn_cancel,
                            new NoOpClickListener())
                    .setCancelable(false)
                    .create();
            dialog.show();

            // The message is filled in after show() by looking up the dialog's message view;
            // setting an empty message while building keeps that view in the layout. The
            // manual-download text with the URL is appended and rendered as HTML with clickable
            // links.
            updateMessage += String.format(context.getString(R.string.android_auto_update_manual_download), apkUrl);
            TextView message = dialog.findViewById(android.R.id.message);
            message.setText(Html.fromHtml(updateMessage));
            message.setMovementMethod(LinkMovementMethod.getInstance());
            message.setClickable(true);
        }
    }

    private static boolean canShowDialog(Context context) {
        return (context instanceof Activity) && !((Activity) context).isFinishing();
    }

    static void startDownloadService(Context context, String apkUrl) {
        Intent i = new Intent(context.getApplicationContext(), DownloadService.class);
        i.putExtra("url", apkUrl);
        context.startService(i);
    }
}
