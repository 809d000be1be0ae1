/*
 * Logs the rate at which frames arrive, measured over windows of at least one second.
 */
package com.taldelin.android;

import android.content.Context;
import android.util.Log;

class FrameStats {
    /**
     * Counts the frames passed to sample() and logs the frame rate once a second.
     */
    static class FrameListener {
        final Context context;
        private long windowStart = 0;
        private int frameCount = 0;

        FrameListener(Context context) {
            this.context = context;
        }

        void sample() {
            long now = System.currentTimeMillis();
            // The first frame starts the first one-second window.
            if (windowStart == 0) {
                windowStart = now;
            }
            frameCount++;
            if (now - windowStart >= 1000) {
                // The rate uses the real window length: 61 frames over 1016 ms log as 60.0 fps.
                Log.i("FrameStats", String.format("%.1f fps", frameCount * 1000.0 / (now - windowStart)));
                windowStart = now;
                // The next window starts at the frame that closed this one, and that frame was
                // counted in the old window.
                frameCount = 0;
            }
        }
    }
}
