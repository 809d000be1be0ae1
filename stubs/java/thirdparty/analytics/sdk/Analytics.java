// Stand-in for the analytics SDK: only the members the app calls. Events are written to the
// Android log when logging is enabled; nothing is sent anywhere.
package thirdparty.analytics.sdk;

import android.app.Application;
import android.util.Log;

import java.util.Map;

public class Analytics {
    private static boolean logEnabled;

    public static void logEvent(String name, Map<String, String> attributes) {
        if (logEnabled) {
            Log.i("Analytics", name + " " + attributes);
        }
    }

    public static class Builder {
        private boolean logEnabled;

        public void withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
        }

        public void withCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
        }

        public void build(Application application, String apiKey) {
            Analytics.logEnabled = logEnabled;
        }
    }
}
