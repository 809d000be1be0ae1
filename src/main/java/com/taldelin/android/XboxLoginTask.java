package com.taldelin.android;

class XboxLoginTask implements Runnable {
    final HomeActivity homeActivity;
    final String token;
    final String deviceCode;
    final String userId;
    final String sessionKey;

    /**
     * Argument order is token, userId, deviceCode, sessionKey, matching refreshMsaLogin rather
     * than the field order.
     */
    XboxLoginTask(HomeActivity homeActivity, String token, String userId, String deviceCode, String sessionKey) {
        this.homeActivity = homeActivity;
        this.token = token;
        this.userId = userId;
        this.deviceCode = deviceCode;
        this.sessionKey = sessionKey;
    }

    @Override
    public void run() {
        XboxProfile profile = XboxProfile.getCurrentProfile();

        int err = profile.refreshMsaLogin(token, userId, deviceCode, sessionKey);
        if (err != 0) {
            // Only the error report moves to the UI thread; attemptConnection runs on the thread
            // running this task.
            homeActivity.runOnUiThread(new ReportConnectErrorTask(this, err));
        }
        else {
            homeActivity.attemptConnection();
        }
    }
}
