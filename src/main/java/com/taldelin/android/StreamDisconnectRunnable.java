/*
 * Disconnects from the console through the native bridge and detaches the bridge callbacks. It
 * then posts StreamDisconnectedRunnable to the UI thread to tell the user.
 */
package com.taldelin.android;

import android.app.Activity;

class StreamDisconnectRunnable implements Runnable {
    final  StreamActivity streamActivity;
    final Activity activity;

    StreamDisconnectRunnable(StreamActivity streamActivity, Activity activity) {
        this.streamActivity = streamActivity;
        this.activity = activity;
    }

    @Override
    public void run() {
        XboxNativeBridge.disconnectFromXbox();
        // Clearing the callbacks also discards any video still queued for a client.
        XboxNativeBridge.clearCallbacks();

        this.streamActivity.runOnUiThread(new StreamDisconnectedRunnable(this));
    }
}
