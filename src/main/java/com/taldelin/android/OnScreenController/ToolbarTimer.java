/*
 * Countdown timer whose only effect is on finish: telling the auto-hide singleton's current
 * listener that the timeout ran out.
 */
package com.taldelin.android.OnScreenController;

import android.os.CountDownTimer;

class ToolbarTimer extends CountDownTimer {
    final ToolbarAutoHide owner;

    ToolbarTimer(ToolbarAutoHide owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // The listener is read when the timer finishes, so one set after the timer started is the
        // one notified.
        if(owner.listener != null) {
            owner.listener.onTimeout();
        }
    }
}
