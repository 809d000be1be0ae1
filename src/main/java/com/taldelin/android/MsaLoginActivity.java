/*
 * Runs a web sign-in in a WebView and returns its outcome to the caller through setResult. A
 * prompt shows first; its continue button reveals the WebView container, while the page stores
 * values through the JsBridge Property setter and ends the flow with FinalNext or FinalBack.
 * FinalNext returns the four stored DA values with RESULT_OK; FinalBack, a failed page load or
 * missing values return RESULT_CANCELED with an error code. AuthWebViewClient keeps navigation on
 * the service's https hosts and hides the loading bar once a page has loaded.
 */
package com.taldelin.android;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taldelin.android.sideload.R;

import java.util.Map;

public class MsaLoginActivity extends AppCompatActivity
{
    private WebSettings webSettings;
    private WebView webView;
    private JsBridge bridge;
    /**
     * Values the page stores through the bridge, keyed by names the page chooses; FinalNext reads
     * four of them.
     */
    private Map<String, String> authParams;
    private ProgressBar loadingBar;

    public MsaLoginActivity() {
        this.authParams = new androidx.collection.ArrayMap<String, String>();
    }

    /**
     * The errorcode extra is 0 here and also after FinalBack, so callers need the result code to
     * tell success from the back action.
     */
    void finishWithTokens(final String daToken, final String sessionKey, final String tokenCreation, final String tokenExpiry) {
        final Intent intent = new Intent();
        intent.putExtra("com.taldelin.android.result.errorcode", 0);
        intent.putExtra("com.taldelin.android.result.datoken", daToken);
        intent.putExtra("com.taldelin.android.result.sessionkey", sessionKey);
        intent.putExtra("com.taldelin.android.result.tokencreation", tokenCreation);
        intent.putExtra("com.taldelin.android.result.tokenexpiry", tokenExpiry);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * The errorcode extra carries the reason, which is 0 when the page's back action ends the
     * flow.
     */
    void finishWithError(final int errorCode) {
        final Intent intent = new Intent();
        intent.putExtra("com.taldelin.android.result.errorcode", errorCode);
        this.setResult(RESULT_CANCELED, intent);
        this.finish();
    }

    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_msa_login);
        final Intent intent = this.getIntent();
        ((TextView)this.findViewById(R.id.msaMessage)).setText(intent.getStringExtra("com.taldelin.android.param.infomsg"));
        final View promptContainer = this.findViewById(R.id.msaPromptContainer);
        final View webViewContainer = this.findViewById(R.id.webViewContainer);
        ((Button)this.findViewById(R.id.msaContinueButton)).setOnClickListener(new PromptSwitchListener(this, promptContainer, webViewContainer));
        // Hidden by onPageFinished, which also reveals the WebView.
        this.loadingBar = (ProgressBar)this.findViewById(R.id.msaLoading);
        this.setSupportActionBar((Toolbar)this.findViewById(R.id.activityToolbar));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.bridge = new JsBridge();
        this.webView = (WebView)this.findViewById(R.id.msaWebView);
        (this.webSettings = this.webView.getSettings()).setJavaScriptEnabled(true);
        this.webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        this.webSettings.setSupportMultipleWindows(true);
        // Page script reaches the bridge as window.external. Only methods marked
        // @JavascriptInterface are callable from there, and AuthWebViewClient keeps other sites out.
        this.webView.addJavascriptInterface(this.bridge, "external");
        // Set before loadUrl so the error and page-finished callbacks cover the first page;
        // shouldOverrideUrlLoading is not called for loads started with loadUrl.
        this.webView.setWebViewClient(new AuthWebViewClient());
        this.webView.loadUrl("https://login.live.com/ppsecure/InlineConnect.srf?id=80604&platform=android2.1.0506.0701&client_id=YOUR_CLIENT_ID&cobrandid=90011&mkt=en-US");
    }

    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    // Object exposed to the login page as "external"
    public class JsBridge
    {
        /**
         * JavascriptInterface methods run on a WebView background thread, not the UI thread, so
         * each finish call made here comes from that thread. FinalBack cancels with error code 0.
         */
        @JavascriptInterface
        public void FinalBack() {
            MsaLoginActivity.this.finishWithError(0);
        }

        @JavascriptInterface
        public void FinalNext() {
            // All four DA values must have been set by the page, or the activity finishes with
            // XBOX_MSA_LOGIN_FIELDS_MISSING. DAStartTime is passed before DAExpires to match
            // finishWithTokens.
            if (MsaLoginActivity.this.authParams.containsKey("DAToken") && MsaLoginActivity.this.authParams.containsKey("DASessionKey") && MsaLoginActivity.this.authParams.containsKey("DAExpires") && MsaLoginActivity.this.authParams.containsKey("DAStartTime")) {
                MsaLoginActivity.this.finishWithTokens(MsaLoginActivity.this.authParams.get("DAToken"), MsaLoginActivity.this.authParams.get("DASessionKey"), MsaLoginActivity.this.authParams.get("DAStartTime"), MsaLoginActivity.this.authParams.get("DAExpires"));
            }
            else {
                MsaLoginActivity.this.finishWithError(XboxNativeBridge.XBOX_MSA_LOGIN_FIELDS_MISSING);
            }
        }

        @JavascriptInterface
        public void ReportTelemetry(final String telemetry) {
        }

        @JavascriptInterface
        public String Property(final String name) {
            // Unknown names read as an empty string rather than null, so to the page a stored
            // empty value and an unset one look the same.
            if (!MsaLoginActivity.this.authParams.containsKey(name)) {
                return "";
            }
            return MsaLoginActivity.this.authParams.get(name);
        }

        @JavascriptInterface
        public void Property(final String name, final String value) {
            // Storing a name again replaces its earlier value.
            MsaLoginActivity.this.authParams.put(name, value);
        }
    }

    public class AuthWebViewClient extends WebViewClient
    {
        /**
         * Of the web's pages, only the sign-in service's own https pages load here, where the
         * "external" bridge is; any other site opens in the browser. Other schemes are left to the
         * WebView.
         */
        public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            final Uri uri = Uri.parse(url);
            final String host = uri.getHost();
            final boolean web = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
            // For example, a host ending in .live.com over https passes; the same host over http
            // is web but not service and goes to the browser; a host like live.com.x fails the
            // suffix test.
            final boolean service = "https".equals(uri.getScheme()) && host != null && (host.equals("live.com") || host.endsWith(".live.com"));
            // Returning false keeps the load inside this WebView.
            if (!web || service) {
                return false;
            }
            // The browser gets the URL and the WebView stays on its current page, because
            // returning true cancels the load.
            MsaLoginActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }

        public void onPageFinished(final WebView view, final String url) {
            // This runs on every finished page, not only the first.
            MsaLoginActivity.this.loadingBar.setVisibility(View.INVISIBLE);
            MsaLoginActivity.this.webView.setVisibility(View.VISIBLE);
        }

        /**
         * Any load error ends the sign-in with XBOX_MSA_BROWSER_FAILED.
         */
        private void reportLoadFailure(final WebView webView, final int errorCode, final String description, final Uri failingUrl) {
            MsaLoginActivity.this.finishWithError(XboxNativeBridge.XBOX_MSA_BROWSER_FAILED);
        }

        /**
         * From API 23 this overload also fires for failed subresources; only a failed page ends
         * the sign-in.
         */
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(final WebView webView, final WebResourceRequest webResourceRequest, final WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            if (webResourceRequest.isForMainFrame()) {
                this.reportLoadFailure(webView, webResourceError.getErrorCode(), webResourceError.getDescription().toString(), webResourceRequest.getUrl());
            }
        }

        /**
         * Older WebViews report failures of the main page through this overload.
         */
        public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            // Uri.parse gives reportLoadFailure the same Uri type that the request-based overload
            // passes.
            this.reportLoadFailure(webView, errorCode, description, Uri.parse(failingUrl));
        }
    }
}
