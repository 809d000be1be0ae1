package com.taldelin.android;

class FinishActivityRunnable2 implements Runnable {
    final StreamDisconnectedRunnable owner;

    FinishActivityRunnable2(StreamDisconnectedRunnable outer) {
        this.owner = outer;
    }

    /**
     * Completion action of the disconnect dialog. It closes the stream activity.
     */
    @Override
    public void run() {
        owner.owner.streamActivity.finish();
    }
}
