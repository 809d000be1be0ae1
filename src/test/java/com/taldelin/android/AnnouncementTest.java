/*
 * Checks with Robolectric how Home and AnnouncementFetcher choose an announcement from
 * announcements.json, written to a temporary folder that WebStandIn is started on. The first test
 * marks one entry as viewed and expects the next one to open in AnnouncementActivity exactly once,
 * with both tags then marked. The second runs the fetcher directly and expects a foreign-language
 * entry to be ignored. It also expects an empty page to be neither shown nor marked until the page
 * gains content.
 */
package com.taldelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.taldelin.android.sideload.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import standin.web.WebStandIn;

/** Job 14: the first Home of a run shows the first unseen announcement in the device language. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {
    private static File folder;
    private static WebStandIn web;

    @BeforeClass
    public static void startWeb() throws Exception {
        folder = Files.createTempDirectory("web").toFile();
        // The announcement files live in this subfolder, and write relies on it existing.
        new File(folder, "announcements_android").mkdirs();
        web = WebStandIn.start(folder);
    }

    @AfterClass
    public static void stopWeb() {
        web.stop();
    }

    private static void write(final String name, final String text) throws Exception {
        Files.write(new File(folder, "announcements_android/" + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** announcements.json with one entry a tag, in one language and page each. */
    private static void list(final String... tagLanguagePage) throws Exception {
        final StringBuilder entries = new StringBuilder();
        // Arguments come in triples of tag, language and page; list("a", "en", "a.html") writes
        // {"announcements":[{"tag":"a","languages":[{"langId":"en","url":"a.html"}]}]}.
        for (int i = 0; i < tagLanguagePage.length; i += 3) {
            entries.append(i == 0 ? "" : ",").append(String.format(
                    "{\"tag\":\"%s\",\"languages\":[{\"langId\":\"%s\",\"url\":\"%s\"}]}",
                    tagLanguagePage[i], tagLanguagePage[i + 1], tagLanguagePage[i + 2]));
        }
        write("announcements.json", "{\"announcements\":[" + entries + "]}");
    }

    private static String language() {
        // The device language as Robolectric configures it, so the entries match whatever locale
        // the test runs in.
        return RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage();
    }

    private static Set<String> viewed() {
        // Returns null rather than an empty set when nothing has been marked.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getStringSet("ANNOUNCEMENT_VIEWED_KEY", null);
    }

    @Test
    public void firstHomeShowsTheFirstUnseenAnnouncementOnce() throws Exception {
        StandIn.firstHomeDone(false);
        list("one", language(), "one.html", "two", language(), "two.html");
        write("one.html", "<p>First</p>");
        write("two.html", "<p>Second</p>");
        // Marks "one" as already seen, so "two" is the first unseen entry.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("ANNOUNCEMENT_VIEWED_KEY", new HashSet<>(Arrays.asList("one"))).commit();

        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StandIn.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);

        final Activity shown = StandIn.startNext(home);
        assertEquals(AnnouncementActivity.class, shown.getClass());
        final WebView page = shown.findViewById(R.id.announcementWebView);
        // The loaded page ends with a line break that the file lacks.
        assertEquals("<p>Second</p>\n", shadowOf(page).getLastLoadData().data);
        // No second activity follows, so only one announcement is shown per Home.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(new HashSet<>(Arrays.asList("one", "two")), viewed());
    }

    @Test
    public void otherLanguageIsSkippedAndEmptyPageNeitherShownNorMarked() throws Exception {
        // Picks a language other than the device's, so the entry can never match.
        final String other = "en".equals(language()) ? "de" : "en";
        list("foreign", other, "foreign.html", "empty", language(), "empty.html");
        write("foreign.html", "<p>Foreign</p>");
        write("empty.html", "");
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new AnnouncementFetcher(activity).run();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The empty page leaves the viewed set unstored; this relies on preferences starting empty
        // in this test.
        assertNull(viewed());

        write("empty.html", "<p>Now</p>");
        // A fresh fetcher over the same list now shows the page, which shows the empty tag was not
        // marked before.
        new AnnouncementFetcher(activity).run();
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("<p>Now</p>\n", next.getStringExtra("ANNOUNCEMENT_HTML_PARAM"));
        assertEquals(new HashSet<>(Arrays.asList("empty")), viewed());
    }
}
