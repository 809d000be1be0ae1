/*
 * Downloads the APK named by the intent's "url" extra into the cache directory on the
 * IntentService worker thread, reporting percent progress through UpdateNotification. When the
 * stream ends it launches the installer and marks the notification complete. Any exception instead
 * deletes the partial file and marks the notification failed. The streams are closed in finally on
 * both paths.
 */
package com.taldelin.android.update;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        UpdateNotification notification = new UpdateNotification(this);
        String url = intent.getStringExtra("url");
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        File apkFile = null;
        try {
            URL realUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            // Asks for the file as stored, so the bytes saved are the APK's own.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();
            // getContentLength returns -1 when the server sends no length; the percent step
            // handles that case.
            long totalBytes = conn.getContentLength();
            long bytesRead = 0;
            inputStream = conn.getInputStream();
            File cacheDir = CacheDirectory.getCacheDirectory(this);
            // The file name is everything after the last slash, so ".../files/app.apk" is saved as
            // "app.apk".
            String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
            apkFile = new File(cacheDir, fileName);
            outputStream = new FileOutputStream(apkFile);
            byte[] buffer = new byte[10240];
            int percent = 0;
            int bytes;
            while ((bytes = inputStream.read(buffer)) != -1) {
                bytesRead += bytes;
                outputStream.write(buffer, 0, bytes);
                // Without a content length (-1) no percent can be told.
                int newPercent = totalBytes > 0 ? (int) (bytesRead * 100 / totalBytes) : 0;
                // The notification updates only when the whole percent changes. With 4,000,000
                // bytes expected, a 10,240-byte read stays at 0 and is skipped, and reaching
                // 40,000 bytes makes it 1.
                if (newPercent != percent) {
                    percent = newPercent;
                    notification.updateProgress(percent);
                }
            }
            // The install starts before complete() is called; a failure to start the installer is
            // caught below, which deletes the file.
            ApkInstaller.installApk(this, apkFile);
            notification.complete();
        } catch (Exception e) {
            // The partial file goes, and the notification tells of the failure.
            if (apkFile != null) {
                apkFile.delete();
            }
            notification.failed();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

}
