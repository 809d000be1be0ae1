/*
 * Fetches a URL with a plain GET and returns the body as one string, or null on any failure, such
 * as a bad URL, a connection error or an error status.
 */
package com.taldelin.android.update;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher {
    public static String fetchText(String url) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        InputStream is = null;
        try {
            URL realUrl = new URL(url);
            conn = (HttpURLConnection) realUrl.openConnection();
            conn.setRequestMethod("GET");
            is = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so the lines are joined with nothing between them; the
            // reader decodes with the platform default charset.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception ignored) {
            // Swallow exception
        } finally {
            // The reader, stream and connection are released in that order, whether or not the
            // read succeeded.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

}
