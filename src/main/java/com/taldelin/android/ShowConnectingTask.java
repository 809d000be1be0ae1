/*
 * Shows a non-cancelable connecting dialog, keeps it in homeActivity.connectingDialog, then starts
 * HomeCallbackTask on a new thread so the connection attempt runs off the thread that shows the
 * dialog.
 */
package com.taldelin.android;

import android.app.Activity;

import com.taldelin.android.sideload.R;

class ShowConnectingTask implements Runnable {
    final HomeActivity homeActivity;
    final Activity activity;

    ShowConnectingTask(HomeActivity homeActivity, Activity activity) {
        this.homeActivity = homeActivity;
        this.activity = activity;
    }

    @Override
    public void run() {
        homeActivity.connectingDialog = UiUtils.showLoadingDialog(activity, homeActivity.getString(R.string.home_connecting));
        new Thread(new HomeCallbackTask(homeActivity)).start();
    }
}
