/*
 * Walks the console registration flow and the rules of the sign-in page, with StandIn supplying
 * the console file, the activity starts and the sign-in page's results. Each flow waits for the
 * console-choice step, continues to sign-in, and hands a good, absent or unknown token to the
 * page; RegisterActivity then replaces its step views inside registerContainer. Steps are told
 * apart by which view ids exist: the scan button marks choosing, and the final message marks the
 * outcome. The last test calls the WebViewClient directly with stub requests to check which URLs
 * stay in the page and which load failures end it.
 */
package com.taldelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.taldelin.android.sideload.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/** Job 4: registering a console, and the rules of its steps. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @Before
    public void setUp() throws Exception {
        // Home's first-run network jobs are not this test's.
        StandIn.firstHomeDone(true);
        // Every test starts from one console whose account token is TOKEN1, so TOKEN1 is the token
        // that matches an account here.
        StandIn.consoles("console Xbox1 192.168.1.20 DEV1 0", "account TOKEN1 Gamer1");
    }

    @Test
    public void registersAConsoleFromHome() throws Exception {
        final ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // With nothing registered, the action button opens registration; after it succeeds, the
        // same button reads Play.
        home.get().findViewById(R.id.actionButton).performClick();
        final RegisterActivity register = (RegisterActivity) StandIn.startNext(home.get());
        waitForChoice(register);
        // The single console from the file is preselected in the spinner.
        assertEquals("Xbox1", ((Spinner) register.findViewById(R.id.register_console_spinner)).getSelectedItem());

        signIn(register, "TOKEN1");
        StandIn.waitUntil(() -> register.findViewById(R.id.register_final_message) != null);
        assertEquals("Your console has been added.",
                ((TextView) register.findViewById(R.id.register_final_message)).getText().toString());
        // On success, no support button is offered.
        assertEquals(View.GONE, register.findViewById(R.id.register_support_button).getVisibility());

        home.pause().resume();
        assertEquals("Play", ((TextView) home.get().findViewById(R.id.actionButton)).getText().toString());
        final View header = ((NavigationView) home.get().findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Gamer1\non Xbox1\n", StandIn.texts(header));
    }

    @Test
    public void aTypedAddressWithNoConsoleGivesTheNoConsoleStep() throws Exception {
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        waitForChoice(register);
        ((TextView) register.findViewById(R.id.register_ip_address)).setText("10.0.0.9");
        register.findViewById(R.id.register_ip_scan_button).performClick();
        StandIn.waitUntil(() -> StandIn.texts(register.findViewById(R.id.registerContainer)).contains("No console was found"));
        assertEquals(null, register.findViewById(R.id.register_console_spinner));
    }

    @Test
    public void signInBackReturnsToChoosingAndAnUnknownTokenGivesTheErrorScreen() throws Exception {
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        waitForChoice(register);

        // Held to show that backing out of sign-in rebuilds the choosing step instead of keeping
        // the old view.
        final View choosing = register.findViewById(R.id.register_console_spinner);
        signIn(register, null);
        assertNotSame(choosing, register.findViewById(R.id.register_console_spinner));
        assertTrue(register.findViewById(R.id.register_console_spinner) != null && !StandIn.latestDialog().isShowing());

        signIn(register, "UNKNOWN");
        StandIn.waitUntil(() -> register.findViewById(R.id.register_final_message) != null);
        final String shown = StandIn.texts(register.findViewById(R.id.registerContainer));
        // The shown error codes 7010 and 0 must also appear in the text of the support mail below.
        assertTrue(shown, shown.contains("Registration failed.\nError 7010 (0)\n"));
        register.findViewById(R.id.register_support_button).performClick();
        final Intent mail = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Failed to register Xbox: 7010 0"));
        // Starting the support mail also finishes the registration activity.
        assertTrue(register.isFinishing());
    }

    @Test
    public void theSignInPageKeepsToTheServiceAndOnlyItsOwnLoadFailureEndsIt() {
        final MsaLoginActivity login = Robolectric.buildActivity(MsaLoginActivity.class).setup().get();
        final WebView page = login.findViewById(R.id.msaWebView);
        final WebViewClient client = shadowOf(page).getWebViewClient();
        // Links on the sign-in service stay in the WebView; another host is handed out through a
        // started view intent carrying that URL.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://account.live.com/password/reset"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://news.example/offers"));
        assertEquals("https://news.example/offers", shadowOf(login).getNextStartedActivity().getDataString());

        // A failed load of a subresource is ignored; only a main-frame failure finishes the page,
        // with XBOX_MSA_BROWSER_FAILED as the result's error code.
        client.onReceivedError(page, request(false), ERROR);
        assertFalse(login.isFinishing());
        client.onReceivedError(page, request(true), ERROR);
        assertTrue(login.isFinishing());
        assertEquals(XboxNativeBridge.XBOX_MSA_BROWSER_FAILED,
                shadowOf(login).getResultIntent().getIntExtra("com.taldelin.android.result.errorcode", 0));
    }

    /**
     * One fixed host-lookup error is used for both calls, so only the request's frame differs
     * between them.
     */
    private static final WebResourceError ERROR = new WebResourceError() {
        @Override
        public int getErrorCode() {
            return WebViewClient.ERROR_HOST_LOOKUP;
        }

        @Override
        public CharSequence getDescription() {
            return "net::ERR_NAME_NOT_RESOLVED";
        }
    };

    /** A failed load of the sign-in page itself, or of one of its images. */
    private static WebResourceRequest request(final boolean page) {
        // Only getUrl and isForMainFrame depend on the flag; the other methods return fixed plain
        // values.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(page ? "https://login.live.com/" : "https://login.live.com/logo.png");
            }

            public boolean isForMainFrame() {
                return page;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    private static void waitForChoice(final RegisterActivity register) throws Exception {
        // The scan button belongs to the choosing step, so its presence means that step is shown.
        StandIn.waitUntil(() -> register.findViewById(R.id.register_ip_scan_button) != null);
    }

    /** Continues with the chosen console and plays the sign-in page: its tokens, or its back action. */
    private static void signIn(final RegisterActivity register, final String daToken) {
        // Continue starts the sign-in page for a result; StandIn.signIn replays that intent and
        // delivers the page's result back to this activity.
        register.findViewById(R.id.register_continue_button).performClick();
        StandIn.signIn(register, shadowOf(register).getNextStartedActivityForResult().intent, daToken);
    }
}
