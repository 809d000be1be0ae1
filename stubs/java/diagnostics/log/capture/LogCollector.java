// Stand-in for the log capture library: collect returns the app's recent log from `logcat -d`,
// or a text saying why it could not be run.
package diagnostics.log.capture;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogCollector {
    public static String collect(Activity activity) {
        try {
            final Process process = new ProcessBuilder("logcat", "-d").redirectErrorStream(true).start();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            return "Log could not be collected: " + e;
        }
    }
}
