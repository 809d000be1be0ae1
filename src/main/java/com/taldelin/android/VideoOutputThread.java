package com.taldelin.android;

import android.media.MediaCodec;

import com.taldelin.android.sideload.R;

/**
 * Drains decoder output until stopRequested is set or the codec fails.
 */
class VideoOutputThread extends Thread {
    final StreamActivity activity;

    VideoOutputThread(StreamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        while (!this.activity.stopRequested) {
            try {
                // Times out after 50000 µs (50 ms), so the loop rechecks stopRequested at least
                // that often while no frames arrive.
                int outputIndex = this.activity.codec.dequeueOutputBuffer(bufferInfo, 50000);


                if (outputIndex >= 0) {
                    int newestIndex = outputIndex;

                    // Drop all but the newest decoded frame
                    while (true) {
                        outputIndex = this.activity.codec.dequeueOutputBuffer(bufferInfo, 0);

                        if (outputIndex < 0) {
                            break;
                        }

                        // Older buffers are released without rendering. Only the newest is shown,
                        // at the current time, trading smoothness for latency.
                        this.activity.codec.releaseOutputBuffer(newestIndex, false);
                        newestIndex = outputIndex;
                    }

                    this.activity.codec.releaseOutputBuffer(newestIndex, System.nanoTime());

                }
            } catch (Exception exception) {
                // The codec failed or was released: stop draining it and say so, as a failed setup
                // does, and the dialog's OK ends the stream.
                this.activity.runOnUiThread(() -> UiUtils.showAlertDialog(this.activity, null, this.activity.getString(R.string.encoder_error), null, this.activity::finish));
                break;
            }
        }
    }
}
