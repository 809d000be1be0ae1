package com.taldelin.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;

import com.taldelin.android.update.DownloadService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.web.WebStandIn;

/** Job 15: the first Home of a run checks for an update; Download fetches the APK and installs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateCheckTest.RecordingNotificationManager.class)
public class UpdateCheckTest {
    private static final String APK_URL = "https://update-server.example/updates/android/taldelin.apk";
    private static File folder;
    private static WebStandIn web;

    /** Keeps the progress of every notification posted, as the download removes its own when it ends. */
    @Implements(NotificationManager.class)
    public static class RecordingNotificationManager extends ShadowNotificationManager {
        static final List<Integer> progress = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected void notify(final String tag, final int id, final Notification notification) {
            progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS, -1));
            super.notify(tag, id, notification);
        }
    }

    @BeforeClass
    public static void startWeb() throws Exception {
        folder = Files.createTempDirectory("web").toFile();
        new File(folder, "updates/android").mkdirs();
        web = WebStandIn.start(folder);
    }

    @AfterClass
    public static void stopWeb() {
        web.stop();
    }

    /** Writes the update info with the installed versionCode plus the given step, and starts the first Home. */
    private static void firstHomeWithUpdate(final int step) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        Files.write(new File(folder, "updates/android/android_update.json").toPath(), String.format(
                "{\"updateMessage\":\"Better streaming\",\"url\":\"%s\",\"versionCode\":%d}",
                APK_URL, installed + step).getBytes(StandardCharsets.UTF_8));
        StandIn.firstHomeDone(false);
        Robolectric.buildActivity(HomeActivity.class).setup();
    }

    @Test
    public void higherVersionDownloadsAndInstalls() throws Exception {
        final byte[] apk = new byte[30000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        Files.write(new File(folder, "updates/android/taldelin.apk").toPath(), apk);
        final Application app = RuntimeEnvironment.getApplication();
        RecordingNotificationManager.progress.clear();

        firstHomeWithUpdate(1);
        StandIn.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(StandIn.dialogTexts().contains("Better streaming"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The host's part: running the service the dialog started.
        final Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildIntentService(DownloadService.class, download).create().startCommand(0, 1);
        StandIn.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        final Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.taldelin.android.sideload.update.provider/update/taldelin.apk",
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "taldelin.apk").toPath()));
        assertTrue(RecordingNotificationManager.progress.contains(100));
    }

    @Test
    public void aFailedDownloadSaysSo() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent download = new Intent(app, DownloadService.class).putExtra("url", APK_URL + ".missing");
        Robolectric.buildIntentService(DownloadService.class, download).create().startCommand(0, 1);

        final Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("The update could not be downloaded", shown.extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void equalVersionShowsNoDialog() throws Exception {
        firstHomeWithUpdate(0);
        // The check runs on AsyncTask's serial executor: once this runs after it, its result is posted.
        final CountDownLatch checked = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        assertTrue(checked.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
