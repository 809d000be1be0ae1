package com.taldelin.android;

import android.media.MediaCodec;

import com.taldelin.android.sideload.R;

/**
 * Drains decoder output until stopRequested is set or the codec fails.
 */
class VideoOutputThread extends Thread {
    final StreamActivity activity;

    VideoOutputThread(StreamActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        while (!this.activity.stopRequested) {
            try {
                // Times out after 50000 µs (50 ms), so the loop rechecks stopRequested at least
                // that often while no frames arrive.
                int txIndex = this.activity.codec.dequeueOutputBuffer(bufferInfo, 50000);


                if (txIndex >= 0) {
                    long presentationTimeUs = bufferInfo.presentationTimeUs;

                    int txIndex2 = txIndex;

                    // Drop all but the newest decoded frame
                    while (true) {
                        txIndex = this.activity.codec.dequeueOutputBuffer(bufferInfo, 0);

                        if (txIndex < 0) {
                            break;
                        }

                        // Older buffers are released without rendering. Only the newest is shown,
                        // at the current time, trading smoothness for latency.
                        this.activity.codec.releaseOutputBuffer(txIndex2, false);
                        txIndex2 = txIndex;
                        presentationTimeUs = bufferInfo.presentationTimeUs;
                    }

                    long currentNanoTime = System.nanoTime();
                    this.activity.codec.releaseOutputBuffer(txIndex2, currentNanoTime);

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
