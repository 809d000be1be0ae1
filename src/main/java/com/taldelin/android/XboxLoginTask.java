/*
 * Refreshes the current profile's MSA login with the given tokens and then either reports the
 * failure or continues connecting. On success it calls homeActivity.attemptConnection on whatever
 * thread runs this task; on failure it hands the error code to ReportConnectErrorTask on the UI
 * thread.
 */
package com.taldelin.android;

class XboxLoginTask implements Runnable {
    final HomeActivity homeActivity;
    final String daToken;
    final String tokenCreation;
    final String sessionKey;
    final String tokenExpiry;

    /**
     * Argument order is daToken, sessionKey, tokenCreation, tokenExpiry, matching refreshMsaLogin
     * rather than the field order.
     */
    XboxLoginTask(HomeActivity homeActivity, String daToken, String sessionKey, String tokenCreation, String tokenExpiry) {
        this.homeActivity = homeActivity;
        this.daToken = daToken;
        this.sessionKey = sessionKey;
        this.tokenCreation = tokenCreation;
        this.tokenExpiry = tokenExpiry;
    }

    @Override
    public void run() {
        XboxProfile profile = XboxProfile.getCurrentProfile();

        int err = profile.refreshMsaLogin(daToken, sessionKey, tokenCreation, tokenExpiry);
        // Only XBOX_ERROR_OK goes on to connect; any other code is posted to the UI thread, where
        // the result dialog must be shown.
        if (err != XboxNativeBridge.XBOX_ERROR_OK) {
            homeActivity.runOnUiThread(new ReportConnectErrorTask(this, err));
        }
        else {
            homeActivity.attemptConnection();
        }
    }
}
