/*
 * Clears homeActivity's busy flag when run; nothing else is touched.
 */
package com.taldelin.android;

class ResetBusyFlagTask implements Runnable {
    final HomeActivity homeActivity;

    ResetBusyFlagTask(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void run() {
        homeActivity.busy = false;
    }
}
