/*
 * Builds and fires the ACTION_VIEW intent that hands a downloaded APK to the system package
 * installer. Above API 23 the file is shared as a content URI from FileProvider with a read grant;
 * on older releases it is made world-readable and passed as a file URI.
 */
package com.taldelin.android.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Used to start installation for a downloaded APK file.
 */
public class ApkInstaller {

    public static Intent createInstallIntent(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // The authority is the package name plus ".update.provider", so a provider must be
            // registered under that name for this call to succeed.
            uri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".update.provider",
                    apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = getApkUri(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    private static Uri getApkUri(File apkFile) {
        try {
            // Make the apk file readable for the package installer.
            String[] command = {"chmod", "644", apkFile.toString()};
            // chmod is started but not waited on, and a failure to run it is ignored.
            new ProcessBuilder(command).start();
        } catch (IOException ignored) {
            // Swallow exception
        }
        return Uri.fromFile(apkFile);
    }

    public static void installApk(Context context, File apkFile) {
        Intent intent = createInstallIntent(context, apkFile);
        context.startActivity(intent);
    }

}
