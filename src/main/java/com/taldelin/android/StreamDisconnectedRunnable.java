/*
 * On the UI thread, shows an alert with the stream-disconnected text, using the activity and
 * stream activity held by the owning disconnect task. FinishStreamRunnable is the dialog's
 * callback.
 */
package com.taldelin.android;

import com.taldelin.android.sideload.R;

class StreamDisconnectedRunnable implements Runnable {
    final StreamDisconnectRunnable owner;

    StreamDisconnectedRunnable(StreamDisconnectRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        StreamDisconnectRunnable disconnectTask = this.owner;
        UiUtils.showAlertDialog(disconnectTask.activity, null, disconnectTask.streamActivity.getString(R.string.stream_disconnected), null, new FinishStreamRunnable(this));
    }
}
