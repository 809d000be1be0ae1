/*
 * Builds a plain-text support email and hands it to an app that handles mailto links.
 */
package com.taldelin.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.taldelin.android.sideload.R;

class SupportMailer {
    /**
     * Hands the mail app an email to support with the device, app and Android versions, followed
     * by the message and the log when they are not null.
     */
    static void sendDebugInfo(Activity activity, String message, String log) {
        // These defaults remain when the package lookup fails, and the line then reads "App
        // version: v (build -1)".
        String version_name = "";
        int version_code = -1;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version_name = packageInfo.versionName;
            version_code = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }

        StringBuilder body = new StringBuilder();
        body.append("Device: ").append(UiUtils.getDeviceName()).append("\n");
        body.append(String.format("App version: v%s (build %d)\n", version_name, version_code));
        body.append("Android version: ").append(Build.VERSION.RELEASE).append("\n");
        // A blank line comes before each optional part, and a null part adds nothing.
        if (message != null) {
            body.append("\n").append(message).append("\n");
        }
        if (log != null) {
            body.append("\n").append(log);
        }

        // ACTION_SENDTO with a mailto address offers only email apps; startActivity throws if none
        // is installed.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.support_mail_subject));
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        activity.startActivity(intent);
    }
}
