/*
 * Shows the bundled manual in a WebView below a toolbar with its up button enabled.
 */
package com.taldelin.android;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taldelin.android.sideload.R;

public class HelpActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        Toolbar toolbar = (Toolbar)findViewById(R.id.activityToolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        webView = (WebView)findViewById(R.id.helpWebView);
        // The manual is read from the app's assets folder, and %20 stands for the space in its
        // file name.
        webView.loadUrl("file:///android_asset/TaldeLin%20Manual.html");
    }
}
