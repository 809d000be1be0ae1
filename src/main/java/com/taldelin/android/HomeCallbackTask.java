/*
 * Runs homeActivity.attemptConnection on whatever thread executes it; ShowConnectingTask starts it
 * on a new background thread.
 */
package com.taldelin.android;

class HomeCallbackTask implements Runnable {
    final HomeActivity homeActivity;

    HomeCallbackTask(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void run() {
        homeActivity.attemptConnection();
    }
}
