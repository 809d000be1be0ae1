/*
 * Streams 16-bit stereo PCM to an AudioTrack that starts playing in the constructor, so
 * writeSamples can feed data at once and release ends playback.
 */
package com.taldelin.android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays 16-bit stereo PCM at the given rate. Playback starts at once; samples are written as they
 * arrive.
 */
class AudioPlayer {
    private final AudioTrack audioTrack;

    AudioPlayer(int sampleRate) {
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    /**
     * length counts bytes, four per stereo frame, so at 48000 Hz one second of sound is 192000
     * bytes.
     */
    void writeSamples(byte[] data, int length) {
        audioTrack.write(data, 0, length);
    }

    void release() {
        audioTrack.release();
    }
}
