/*
 * A WebView whose every constructor first passes its context through createConfigContext. On API
 * 17 and later the view is built on a context that carries a freshly constructed Configuration
 * instead of the caller's own. On older releases it uses the caller's context unchanged.
 */
package com.taldelin.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class FixedWebView extends WebView {
    public static Context createConfigContext(Context context) {
        // On API 17 and up, wrap the context in one with a fresh configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return context.createConfigurationContext(new Configuration());
        } else {
            return context;
        }
    }

    public FixedWebView(Context context) {
        super(createConfigContext(context));
    }

    public FixedWebView(Context context, AttributeSet attrs) {
        super(createConfigContext(context), attrs);
    }

    public FixedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(createConfigContext(context), attrs, defStyleAttr);
    }

    /**
     * The four-argument WebView super constructor exists only from API 21, hence the target
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FixedWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(createConfigContext(context), attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Forwards to WebView's deprecated constructor that takes a privateBrowsing flag.
     */
    @SuppressWarnings("deprecation")
    public FixedWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(createConfigContext(context), attrs, defStyleAttr, privateBrowsing);
    }
}
