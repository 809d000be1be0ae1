/*
 * Reads the installed app's version code from the package manager, and returns -1 when the package
 * cannot be found.
 */
package com.taldelin.android.update;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppVersion {
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
