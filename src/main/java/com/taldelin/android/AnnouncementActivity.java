/*
 * Shows an announcement as HTML in a WebView below a toolbar with an up button. A static entry
 * point starts the announcement fetch on its own thread.
 */
package com.taldelin.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taldelin.android.sideload.R;

public class AnnouncementActivity extends AppCompatActivity {
    private WebView webView;

    /**
     * Returns at once. The AnnouncementFetcher runs on a new plain Thread that holds the given
     * activity.
     */
    public static void fetchAnnouncements(Activity activity) {
        new Thread(new AnnouncementFetcher(activity)).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_announcement);

        Toolbar toolbar = (Toolbar)findViewById(R.id.activityToolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        webView = (WebView)findViewById(R.id.announcementWebView);
        // The HTML comes whole from the launching intent's ANNOUNCEMENT_HTML_PARAM extra, so this
        // screen fetches nothing itself.
        webView.loadData(getIntent().getStringExtra("ANNOUNCEMENT_HTML_PARAM"), "text/html; charset=utf-8", "UTF-8");
    }
}
