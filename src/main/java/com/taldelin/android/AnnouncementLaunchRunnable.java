/*
 * Runs on the UI thread and opens AnnouncementActivity with the downloaded HTML as an intent
 * extra. The activity it uses is the one held by the AnnouncementFetcher that created it.
 */
package com.taldelin.android;

import android.content.Intent;

class AnnouncementLaunchRunnable implements Runnable {
    final AnnouncementFetcher fetcher;
    final String html;

    AnnouncementLaunchRunnable(AnnouncementFetcher parent, String html) {
        this.fetcher = parent;
        this.html = html;
    }

    @Override
    public void run() {
        Intent intent = new Intent(this.fetcher.activity, AnnouncementActivity.class);
        intent.putExtra("ANNOUNCEMENT_HTML_PARAM", this.html);

        this.fetcher.activity.startActivity(intent);
    }
}
