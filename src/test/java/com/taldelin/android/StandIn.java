/*
 * Gathers the helpers the Robolectric tests share: writing console-standin.txt, registering a
 * console directly through XboxNativeBridge, resetting static state between tests, and starting
 * the activities an activity asked for, since Robolectric only records those intents. Work from
 * background threads is posted to the main looper, so waitUntil idles that looper in a loop.
 * signIn drives the sign-in page's JavaScript bridge and returns its result to the activity that
 * asked. texts and dialogTexts flatten visible text into lines for assertions.
 */
package com.taldelin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.taldelin.android.OnScreenController.model.OscDatabase;
import com.taldelin.android.sideload.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The run's part of the tests: the stand-in's input file, the host's starting of activities, and
 * waiting for the app's background threads.
 */
final class StandIn {
    private StandIn() {
    }

    static File filesDir() {
        // The console file is written here, in the files dir of the current test's Application.
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** Writes the native stand-in's console-standin.txt, one entry a line. */
    static void consoles(final String... lines) throws Exception {
        // Each call replaces the whole file, so a later call drops earlier lines; the added
        // newline also ends the last entry.
        Files.write(new File(filesDir(), "console-standin.txt").toPath(),
                (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Registers console line index with an account, as RegisterActivity does, for a test's setup. */
    static XboxProfile register(final String address, final int index, final String daToken) {
        // Scanning first fills the console list that index refers to; the key, start and expiry
        // values match those that signIn hands over.
        XboxNativeBridge.scanForXboxes(address);
        XboxNativeBridge.registerXbox(index, daToken, "key", "1", "2");
        // Assumes that registering makes the new profile current.
        return XboxProfile.getCurrentProfile();
    }

    /** Sets whether the run's first Home, with its update check and announcements, has been. */
    static void firstHomeDone(final boolean done) {
        // Writes the private static directly, so every HomeActivity built afterwards sees the
        // chosen value.
        ReflectionHelpers.setStaticField(HomeActivity.class, "appInitialized", done);
    }

    /**
     * The on-screen database and the view-model factory are statics that hold a test's
     * Application; each test has a new one with a new files dir, so both are built anew.
     */
    static void newOscDatabase() {
        final OscDatabase database = ReflectionHelpers.getStaticField(OscDatabase.class, "instance");
        if (database != null) {
            // Closing before clearing releases the previous test's database.
            database.close();
        }
        ReflectionHelpers.setStaticField(OscDatabase.class, "instance", null);
        // Cleared too, or view models would still be made from the previous test's Application.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }

    /** Runs the main looper until the condition holds, as background threads post to it. */
    static void waitUntil(final BooleanSupplier condition) throws Exception {
        // Up to 500 tries 20 ms apart, about ten seconds in all; the sleep lets background threads
        // run between idles.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A last idle and check after the loop, so a condition met by the final posted work still
        // passes.
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The host's part: starts the activity that the given one asked for last. */
    static Activity startNext(final Activity from) {
        // Takes the intent off the queue; if none was started, intent is null and the next line
        // throws.
        final Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // Loads the class named in the intent and builds it with that same intent, so its
            // extras reach the new activity.
            return Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Plays the sign-in page through its external bridge: hands over the tokens, or backs out when
     * daToken is null. The host then returns the page's result to the activity that asked for it.
     */
    static void signIn(final Activity asker, final Intent asked, final String daToken) {
        final MsaLoginActivity login = Robolectric.buildActivity(MsaLoginActivity.class, asked).setup().get();
        // Gets the object the page registered under the name "external" and calls it directly, as
        // the page's script would.
        final MsaLoginActivity.JsBridge page = (MsaLoginActivity.JsBridge)
                shadowOf((WebView) login.findViewById(R.id.msaWebView)).getJavascriptInterface("external");
        if (daToken != null) {
            // The four Property calls come before FinalNext, which runs once they are all set.
            page.Property("DAToken", daToken);
            page.Property("DASessionKey", "key");
            page.Property("DAStartTime", "1");
            page.Property("DAExpires", "2");
            page.FinalNext();
        }
        else {
            page.FinalBack();
        }
        // Hands the login activity's result code and data back to the asker, keyed by the original
        // request intent.
        shadowOf(asker).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The visible texts under a view, one a line. */
    static String texts(final View view) {
        final StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    static String dialogTexts() {
        // Reading from the decor view includes every text in the dialog's window, not just its
        // message.
        return texts(latestDialog().getWindow().getDecorView());
    }

    private static void collect(final View view, final StringBuilder out) {
        // A view that is not visible is skipped together with its whole subtree, so GONE and
        // INVISIBLE parts add no lines.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add no line; buttons are TextViews, so their labels are included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Children are walked in index order, so the lines follow the view tree depth-first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
