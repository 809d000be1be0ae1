/*
 * Opens the help screen and checks that its WebView was pointed at a bundled asset that exists and
 * holds HTML.
 */
package com.taldelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.taldelin.android.sideload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @Test
    public void manualAssetLoads() throws Exception {
        final HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        final Uri url = Uri.parse(shadowOf((WebView) activity.findViewById(R.id.helpWebView)).getLastLoadedUrl());
        assertEquals("file", url.getScheme());
        assertTrue(url.getPath().startsWith("/android_asset/"));
        // Cutting the /android_asset/ prefix leaves a path relative to the assets root, the form
        // AssetManager.open takes; a URL path of /android_asset/help/index.html becomes
        // help/index.html.
        try (InputStream manual = activity.getAssets().open(url.getPath().substring("/android_asset/".length()))) {
            assertTrue(new String(manual.readAllBytes(), "UTF-8").contains("<html"));
        }
    }
}
