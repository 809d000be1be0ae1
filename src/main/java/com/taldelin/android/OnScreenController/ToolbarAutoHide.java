/*
 * A process-wide singleton that restarts a five-second countdown on every touch. The listener gets
 * onActivity on each touch and onTimeout from ToolbarTimer when five seconds pass without one.
 * Only one listener is kept, so setting a new one replaces the old.
 */
package com.taldelin.android.OnScreenController;

import android.os.CountDownTimer;

public class ToolbarAutoHide {
    private CountDownTimer timer;
    AutoHideListener listener;

    private static class SingletonHolder {
        /**
         * The holder class is created only on first use of getInstance.
         */
        static volatile ToolbarAutoHide instance = new ToolbarAutoHide();
    }

    private ToolbarAutoHide() {

    }

    public static ToolbarAutoHide getInstance() {
        return ToolbarAutoHide.SingletonHolder.instance;
    }

    private void startTimer() {
        // The interval equals the total, so the timer does no work between start and finish.
        timer = new ToolbarTimer(this, 5000, 5000);
        timer.start();
    }

    public void setListener(AutoHideListener listener) {
        this.listener = listener;
    }

    public void onTouched() {
        if(timer == null) {
            startTimer();
        } else {
            // Cancel then start restarts the full five seconds on the same timer.
            timer.cancel();
            timer.start();
        }

        if(listener != null) {
            listener.onActivity();
        }
    }

    public interface AutoHideListener {
        void onTimeout();
        void onActivity();
    }
}
