/*
 * Closes the stream activity, reached through the disconnect runnable's own owner, when the
 * disconnect dialog completes.
 */
package com.taldelin.android;

class FinishStreamRunnable implements Runnable {
    final StreamDisconnectedRunnable owner;

    FinishStreamRunnable(StreamDisconnectedRunnable owner) {
        this.owner = owner;
    }

    /**
     * Completion action of the disconnect dialog. It closes the stream activity.
     */
    @Override
    public void run() {
        owner.owner.streamActivity.finish();
    }
}
