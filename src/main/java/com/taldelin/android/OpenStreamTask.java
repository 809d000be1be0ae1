/*
 * Launches StreamActivity from homeActivity, with the intent built against the Application object
 * rather than the activity itself.
 */
package com.taldelin.android;

import android.content.Intent;

class OpenStreamTask implements Runnable {
    final HomeActivity homeActivity;

    OpenStreamTask(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void run() {
        Intent streamIntent = new Intent(homeActivity.getApplication(), StreamActivity.class);
        homeActivity.startActivity(streamIntent);
    }
}
