/*
 * Checks what pressing Play on Home does for each outcome, by writing console and account lines
 * through StandIn and reading back the dialogs and started activities. home() writes the file,
 * registers console index 0 with the account and builds HomeActivity. play() presses the button,
 * waits for connectingDialog to be cleared and returns the text of the next dialog. Because
 * consoles() only rewrites the file, one Home is reused across several outcomes in a row.
 */
package com.taldelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.taldelin.android.sideload.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** Job 5: Home's Play connects through the native stand-in, or shows why it cannot. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    @Before
    public void skipFirstHomeJobs() throws Exception {
        // The update check and announcements of a run's first Home are other jobs' tests.
        StandIn.firstHomeDone(true);
    }

    @After
    public void stopStream() {
        // Runs after every test, including failing ones, so a connection made by one test does not
        // carry into the next.
        XboxNativeBridge.disconnectFromXbox();
    }

    private static HomeActivity home(final String console) throws Exception {
        // Line order sets the console index: the register call below with index 0 takes this first
        // console line.
        StandIn.consoles(console, "account TOKEN Gamer");
        StandIn.register(null, 0, "TOKEN");
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Presses Play and returns the texts of the dialog that follows the connecting one. */
    private static String play(final HomeActivity home) throws Exception {
        home.findViewById(R.id.actionButton).performClick();
        // connectingDialog is cleared once the attempt has ended, so the latest dialog after that
        // is the result dialog.
        StandIn.waitUntil(() -> home.connectingDialog == null);
        return StandIn.dialogTexts();
    }

    private static String nextStarted(final HomeActivity home) throws Exception {
        // peekNextStartedActivity leaves the intent queued, so it is polled until the start
        // happens and then read again without removing it.
        StandIn.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).peekNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void playShowsConnectingAndOpensTheStream() throws Exception {
        final HomeActivity home = home("console Box 10.0.0.5 DEV1 0");
        home.findViewById(R.id.actionButton).performClick();

        // Right after the click only the connecting dialog is up; the trailing newline is the one
        // texts() appends to each line.
        assertEquals(home.getString(R.string.home_connecting) + "\n", StandIn.dialogTexts());
        assertEquals(StreamActivity.class.getName(), nextStarted(home));
    }

    @Test
    public void eachFailureShowsItsMessage() throws Exception {
        // Per these assertions, a console line ending in -4004 leads to the failure text with
        // 4004, followed by a blank line and the connection-disabled text.
        final HomeActivity home = home("console Box 10.0.0.5 DEV1 -4004");
        assertTrue(play(home).startsWith(home.getString(R.string.connect_failed_with_error, 4004) + "\n\n"
                + home.getString(R.string.app_connection_disabled) + "\n"));

        StandIn.consoles("console Box 10.0.0.5 DEV1 -8007", "account TOKEN Gamer");
        assertTrue(play(home).startsWith(home.getString(R.string.version_retired) + "\n"));

        // Only a console named Other with DEV2 is listed, so the registered console is not found;
        // with Wi-Fi turned off, the same failure gains the Wi-Fi line.
        StandIn.consoles("console Other 10.0.0.6 DEV2 0", "account TOKEN Gamer");
        final String notFound = home.getString(R.string.connect_failed_to_find_xbox);
        assertTrue(play(home).startsWith(notFound + "\n"));
        ((WifiManager) home.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertTrue(play(home).startsWith(notFound + "\n" + home.getString(R.string.connect_failed_wifi_disabled) + "\n"));

        StandIn.consoles("console Box 10.0.0.5 DEV1 -8001", "account TOKEN Gamer");
        assertTrue(play(home).contains(home.getString(R.string.trial_expired2)));
        // The support button of the trial-expired dialog must lead to LicenseActivity.
        StandIn.latestDialog().findViewById(R.id.alert_button_support).performClick();
        assertEquals(LicenseActivity.class.getName(), nextStarted(home));
    }

    @Test
    public void expiredSignInSignsInAgainAndConnects() throws Exception {
        final HomeActivity home = home("console Box 10.0.0.5 DEV1 0");
        // The profile's token is no longer an account.
        StandIn.consoles("console Box 10.0.0.5 DEV1 0", "account NEW Gamer");
        home.findViewById(R.id.actionButton).performClick();
        assertEquals(MsaLoginActivity.class.getName(), nextStarted(home));

        // Unlike peek, getNextStartedActivity removes the sign-in intent, so the next nextStarted
        // call sees the stream start.
        final Intent signIn = shadowOf(home).getNextStartedActivity();
        // Signing in with the new token returns the result to Home, which must then carry on to
        // the stream.
        StandIn.signIn(home, signIn, "NEW");

        assertEquals(StreamActivity.class.getName(), nextStarted(home));
    }
}
