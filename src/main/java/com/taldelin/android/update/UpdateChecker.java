/*
 * Entry point for update checks. It only starts UpdateCheckTask in dialog mode without a progress
 * dialog, so the user sees a result only when a newer version is found.
 */
package com.taldelin.android.update;

import android.content.Context;

/**
 * For use when checking for updates. {@link #checkForUpdate(Context)} is the
 * entry point.
 */
public class UpdateChecker {

    /**
     * Launches an asynchronous task to check for new updates. If
     * there is a new update, a dialog will be shown to the user containing
     * the version's update message and two buttons. If the user presses
     * "Download", then the update is downloaded to the {@link CacheDirectory}
     * directory on the device. Then an attempt is made to install the apk file.
     *
     * @param context A Context object
     */
    public static void checkForUpdate(Context context) {
        // A null context starts no check and gives no error.
        if (context != null) {
            // dialog mode, no progress dialog
            new UpdateCheckTask(context, 1, false).execute();
        }
    }

}
