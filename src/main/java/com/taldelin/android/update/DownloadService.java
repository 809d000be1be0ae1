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
        try {
            URL realUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.connect();
            long totalBytes = conn.getContentLength();
            long bytesRead = 0;
            inputStream = conn.getInputStream();
            File cacheDir = CacheDirectory.getCacheDirectory(this);
            String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
            File apkFile = new File(cacheDir, fileName);
            outputStream = new FileOutputStream(apkFile);
            byte[] buffer = new byte[10240];
            int percent = 0;
            int bytes;
            while ((bytes = inputStream.read(buffer)) != -1) {
                bytesRead += bytes;
                outputStream.write(buffer, 0, bytes);
                int newPercent = (int) (bytesRead * 100 / totalBytes);
                if (newPercent != percent) {
                    percent = newPercent;
                    notification.updateProgress(percent);
                }
            }
            ApkInstaller.installApk(this, apkFile);
            notification.complete();
        } catch (Exception e) {
            // Swallow exception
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
