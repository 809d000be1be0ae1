/*
 * Applies full-screen flags to the stream activity's window decor, choosing them by Android
 * version.
 */
package com.taldelin.android;

import android.os.Build;
import android.view.View;

/**
 * Hides the status and navigation bars again. The flags match what onSystemUiVisibilityChange
 * checks for.
 */
class FullscreenRunnable implements Runnable {
    final StreamActivity activity;

    FullscreenRunnable(StreamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        View decorView = activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, sticky immersive mode keeps the bars hidden and shows them only
            // briefly on a swipe, with the layout drawn under them.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        else {
            // Older versions lack immersive mode, so only the status bar is hidden and the
            // navigation bar is dimmed.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }
}
