/*
 * Fetches a JSON list of announcements over HTTP and picks the first one whose tag is not yet
 * marked as viewed and that has an entry for the device's current language. It then downloads that
 * entry's page and hands the text to the UI thread through AnnouncementLaunchRunnable. Viewed tags
 * are kept as a string set in the default shared preferences. A tag is added to that set only
 * after its page arrives with a non-empty body. Any failure is logged and no announcement is
 * shown.
 */
package com.taldelin.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.util.Pair;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * run does blocking network I/O, which Android rejects on the main thread, so it belongs on a
 * worker thread. The activity supplies the preferences, the locale and the runOnUiThread target.
 */
final class AnnouncementFetcher implements Runnable {
    final Activity activity;

    AnnouncementFetcher(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String fetchedHtml;
        HttpURLConnection conn = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
            ArrayList<Pair<String, String>> langFiles = new ArrayList<>();
            Set<String> viewedIds = new HashSet<>();

            // With nothing stored, the set stays empty, so every announcement counts as unseen on
            // a first run.
            if (prefs.contains("ANNOUNCEMENT_VIEWED_KEY")) {
                viewedIds = prefs.getStringSet("ANNOUNCEMENT_VIEWED_KEY", viewedIds);
            }

            // getLanguage gives the language code alone, such as "en" for an English (US) locale.
            // It is matched exactly against each entry's langId, so region variants are not told
            // apart.
            String language = this.activity.getResources().getConfiguration().locale.getLanguage();
            JSONArray languageList;
            String id;
            String url;
            JSONObject curLanguageEntry;

            conn = (HttpURLConnection)new URL("https://vendor.example/announcements_android/announcements.json").openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            StringBuilder sb = new StringBuilder();

            // Reads the whole body line by line and appends a newline after each line. This keeps
            // the line breaks but changes nothing for JSON parsing.
            while((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();

            fetchedHtml = sb.toString();

            // Expects a top-level object with an "announcements" array. A missing key or a
            // malformed body throws here and ends in the catch below.
            JSONArray fullJsonList = new JSONObject(fetchedHtml).getJSONArray("announcements");

            // Announcements are checked in list order, so earlier ones win. For example, with tag
            // A already viewed and tag B unviewed with a matching langId, A is skipped and B is
            // chosen.
            for(int i=0; i<fullJsonList.length(); i++) {
                JSONObject curObject = fullJsonList.getJSONObject(i);
                id = curObject.getString("tag");
                languageList = curObject.getJSONArray("languages");

                if (id != null && languageList != null && !viewedIds.contains(id)) {
                    int langIndex;
                    // Every matching language entry is added, so a tag that lists the same langId
                    // twice yields two pairs. Only the first pair is used below.
                    for (langIndex = 0; langIndex < languageList.length(); ++langIndex) {
                        curLanguageEntry = languageList.getJSONObject(langIndex);
                        if (curLanguageEntry.getString("langId").contentEquals(language)) {
                            url = curLanguageEntry.getString("url");
                            // The listed url is relative and is joined to the same base path the
                            // list was fetched from.
                            url = "https://vendor.example/announcements_android/" + url;
                            langFiles.add(new Pair<>(id, url));
                        }
                    }

                    // Stops at the first announcement that produced any match. Unviewed
                    // announcements without the current language are passed over and are checked
                    // again on the next run.
                    if (langFiles.size() > 0) {
                        break;
                    }
                }
            }

            // With no match there is nothing to show, and preferences are left untouched.
            if(langFiles.size() > 0) {
                Pair<String, String> nextPair = langFiles.get(0);

                conn = (HttpURLConnection)new URL(nextPair.second).openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                is = conn.getInputStream();
                br = new BufferedReader(new InputStreamReader(is));

                line = null;
                sb = new StringBuilder();
                while((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                fetchedHtml = sb.toString();

                // An empty page is not shown and its tag is not marked as viewed, so it is tried
                // again on a later run.
                if (fetchedHtml.length() <= 0) {
                    return;
                }

                // Builds a fresh set instead of changing the one returned by getStringSet, which
                // SharedPreferences callers must not modify.
                HashSet<String> updatedViewedIds = new HashSet<>();
                updatedViewedIds.addAll(viewedIds);
                updatedViewedIds.add(nextPair.first);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putStringSet("ANNOUNCEMENT_VIEWED_KEY", updatedViewedIds);

                // commit writes synchronously, so the tag is recorded before the page is posted to
                // the UI thread.
                editor.commit();
                this.activity.runOnUiThread(new AnnouncementLaunchRunnable(this, fetchedHtml));
            }
        }
        catch(Exception e) {
            // Network, HTTP, JSON and read errors all land here: the exception is logged and the
            // run ends without showing anything.
            Log.e("Announcement exception", e.toString());
            return;
        }
        finally {
            // Also closes a stream that a failed read left open.
            if (conn != null) {
                conn.disconnect();
            }
        }

    }
}
