/*
 * Shows the result of a registration attempt. Any error code other than the OK code goes to
 * showRegistrationError with the secondary code, STS error and gamer tag. Success shows the final
 * screen with the success string.
 */
package com.taldelin.android;

import com.taldelin.android.sideload.R;

class RegisterResultRunnable implements Runnable {
    final RegisterActivity activity;
    final XboxNativeBridge.XboxRegisterResult result;

    RegisterResultRunnable(RegisterActivity activity, XboxNativeBridge.XboxRegisterResult result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        if (this.result.errorCode != XboxNativeBridge.XBOX_ERROR_OK) {
            this.activity.showRegistrationError(this.result.errorCode, this.result.secondaryErrorCode, this.result.stsError, this.result.gamerTag);
        } else {
            this.activity.showFinalScreen(this.activity.getString(R.string.register_success), null, null);
        }

        // Cleared in both branches, after the result has been shown.
        this.activity.registering = false;
    }
}
