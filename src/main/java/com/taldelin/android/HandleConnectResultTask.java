package com.taldelin.android;

import android.content.Intent;

import com.taldelin.android.sideload.R;

class HandleConnectResultTask implements Runnable {
    final HomeActivity homeActivity;
    final XboxNativeBridge.XboxConnectResult result;

    HandleConnectResultTask(HomeActivity homeActivity, XboxNativeBridge.XboxConnectResult result) {
        this.homeActivity = homeActivity;
        this.result = result;
    }

    @Override
    public void run() {
        // XBOX_ERROR_NEED_MSA_REFRESH sends the user to the login activity instead of reporting.
        // Its result returns to homeActivity with request code 0.
        if (result.xboxError == XboxNativeBridge.XBOX_ERROR_NEED_MSA_REFRESH) {
            // Need to refresh MSA token
            Intent msaWebviewIntent = new Intent(homeActivity.getApplication(), MsaLoginActivity.class);
            // need_refresh_login is a format string; the current profile's gamer tag fills its
            // placeholder.
            msaWebviewIntent.putExtra("com.taldelin.android.param.infomsg",
                    String.format(homeActivity.getString(R.string.need_refresh_login), XboxProfile.getCurrentProfile().getGamerTag()));
            homeActivity.startActivityForResult(msaWebviewIntent, 0);
        }
        else {
            // Otherwise report the result
            homeActivity.showConnectResult(result);
        }
    }
}
