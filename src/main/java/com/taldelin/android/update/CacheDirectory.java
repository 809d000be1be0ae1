/*
 * Returns the app's private cache directory, where DownloadService saves the APK.
 */
package com.taldelin.android.update;

import android.content.Context;

import java.io.File;

final class CacheDirectory {
    public static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }
}
