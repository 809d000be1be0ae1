/*
 * Process-wide setup that runs before any screen: the native library loads with the class, then
 * onCreate starts Flurry analytics, loads the shared typeface and initialises XboxNativeBridge and
 * XboxInputManager. The bridge gets the files directory, the path of a CA bundle copied from the
 * assets into the data directory, the asset manager, the package name and the version code.
 */
package com.taldelin.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class TaldeLinApplication extends Application
{
    /**
     * Null until onCreate loads it from the assets.
     */
    public static Typeface appTypeface;

    static {
        // Runs when the class is loaded, which happens before onCreate.
        System.loadLibrary("taldelin-native");
        TaldeLinApplication.appTypeface = null;
    }

    /**
     * Copies an asset in 1024-byte chunks. Returns 1 on success and 0 if any exception is thrown,
     * after closing both files.
     */
    private int copyAssetToFile(final Context context, final String assetName, final String destPath) {
        final AssetManager assets = context.getAssets();
        InputStream input = null;
        FileOutputStream fileOutputStream = null;
        try {
            input = assets.open(assetName);
            new File(destPath).createNewFile();
            fileOutputStream = new FileOutputStream(destPath);
            final byte[] buffer = new byte[1024];
            while (true) {
                final int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
            }
            input.close();
            fileOutputStream.flush();
            fileOutputStream.close();
            return 1;
        }
        catch (Exception ex) {
            // On failure both streams are closed too, and errors from closing are dropped so the
            // method still returns 0.
            try {
                if (input != null) {
                    input.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
            catch (IOException ignored) {
            }
            return 0;
        }
    }

    private String getCaCertPath() {
        final Context applicationContext = this.getApplicationContext();
        if (applicationContext == null) {
            return null;
        }
        // Only the root of the assets is searched for cacert.pem.
        if (!this.assetExists("cacert.pem", applicationContext)) {
            return null;
        }
        final String caCertPath = this.getApplicationContext().getApplicationInfo().dataDir + "/cacert.pem";
        // A file already in the data directory is reused as it is, without copying the asset
        // again.
        if (new File(caCertPath).exists()) {
            return caCertPath;
        }
        if (this.copyAssetToFile(applicationContext, "cacert.pem", caCertPath) == 1) {
            return caCertPath;
        }
        // Null, which is passed on to initBridge, covers a missing context, a missing asset and a
        // failed copy.
        return null;
    }

    private boolean assetExists(final String assetName, final Context context) {
        try {
            return Arrays.asList(context.getResources().getAssets().list("")).contains(assetName);
        }
        catch (IOException ex) {
            return false;
        }
    }

    public void onCreate() {
        super.onCreate();
        final FlurryAgent.Builder builder = new FlurryAgent.Builder();
        builder.withLogEnabled(true);
        // Logging is on, and Flurry does not install its own handler for uncaught exceptions.
        builder.withCaptureUncaughtExceptions(false);
        builder.build(this, "YOUR_ANALYTICS_API_KEY");
        TaldeLinApplication.appTypeface = Typeface.createFromAsset(this.getAssets(), "GetVoIP Grotesque.ttf");
        // Stays -1 if the package lookup fails, after the stack trace is printed.
        int versionCode = -1;
        try {
            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        // getCaCertPath may copy the asset here, on the main thread, before the bridge starts; the
        // input manager is initialised after the bridge.
        XboxNativeBridge.initBridge(this.getFilesDir().getAbsolutePath(), this.getCaCertPath(), this.getAssets(), this.getPackageName(), versionCode);
        XboxInputManager.initialize(this);
    }
}
