/*
 * Runs a full-screen game stream: it decodes H.264 video with a hardware MediaCodec onto a
 * SurfaceView, plays audio, and forwards input to the console. onCreate picks a decoder and only
 * then registers for surface callbacks. The first surfaceChanged configures and starts the codec,
 * starts the renderer thread and registers for native bridge callbacks. onVideoData then copies
 * each frame into a codec input buffer, and no frame is submitted until SPS and PPS have been sent
 * once as codec config. onPause disconnects and finishes the activity, and onDestroy sets
 * stopRequested, joins the renderer and releases the codec, in that order.
 */
package com.taldelin.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.taldelin.android.OnScreenController.OnScreenControllerView;
import com.taldelin.android.sideload.R;

import org.jcodec.codecs.h264.io.model.SeqParameterSet;

import java.nio.ByteBuffer;

public class StreamActivity extends AppCompatActivity implements XboxNativeBridge.XboxBridgeCallbacks, SurfaceHolder.Callback, View.OnSystemUiVisibilityChangeListener {
    /**
     * Created in onCreate and configured in surfaceChanged. It stays null when no AVC decoder is
     * found or creation fails.
     */
    MediaCodec codec;
    private boolean codecNeedsWorkaround;
    private MediaCodecInfo codecInfo;
    private SurfaceView surfaceView;
    private AudioPlayer audioRenderer;
    /**
     * Time of the most recent video callback in microseconds, taken from System.nanoTime divided
     * by 1000; it starts at -1 until a frame arrives.
     */
    private long lastFrameTime = -1;
    private Thread rendererThread;
    /**
     * Volatile because onDestroy writes it on the UI thread while the input-buffer polling loop
     * reads it on the thread that delivers video.
     */
    volatile boolean stopRequested = false;

    private boolean surfaceCreated = false;
    /**
     * Ensures the codec is configured and started at most once, even though surfaceChanged fires
     * on every surface resize.
     */
    private boolean codecConfigured = false;

    /**
     * Stays false until SPS and PPS have been queued with the codec-config flag; until then,
     * ordinary video frames are dropped.
     */
    private boolean configSent = false;
    /**
     * Set by disconnect so a later peer-disconnect callback does not start a second shutdown.
     */
    private boolean disconnected = false;
    private byte[] spsBytes;
    private byte[] ppsBytes;

    private TextView statusText = null;
    private OnScreenControllerView onScreenController = null;
    FrameStats.FrameListener frameListener = null;
    private WifiManager.WifiLock wifiLock = null;

    /**
     * Turns any codec failure into false instead of an exception, so the video callback can drop
     * the frame and return.
     */
    private boolean queueInput(int inputBufferIndex, int offset, int size, long presentationTimeUs, int flags) {
        try {
            codec.queueInputBuffer(inputBufferIndex, offset, size, presentationTimeUs, flags);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null instead of throwing when the codec rejects the index or is in the wrong state.
     */
    private ByteBuffer getInputBuffer(int index) {
        try {
            return codec.getInputBuffer(index);
        } catch (Exception ex) {
            return null;
        }
    }

    private void startRenderer() {
        rendererThread = new VideoOutputThread(this);
        rendererThread.setName("Video - Renderer (MediaCodec)");
        // NORM_PRIORITY is 5, so the renderer runs at priority 7.
        rendererThread.setPriority(Thread.NORM_PRIORITY + 2);
        rendererThread.start();
    }

    /**
     * Maps the stored preference string to a controller mode: "1" gives 1, "2" gives 2, and
     * anything else, including the default "0", gives 0.
     */
    private int readControllerMode() {
        String controllerMode = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_onscreen_controller_mode", "0");
        if (controllerMode.equals("1")) {
            return 1;
        }
        if (controllerMode.equals("2")) {
            return 2;
        }
        return 0;
    }

    // Picks the display mode (or refresh rate) with the highest refresh rate that does not lower the resolution
    private void applyRefreshRate() {
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams attribs = this.getWindow().getAttributes();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Starts from the current mode, so it is kept unless a candidate matches or beats it
            // on refresh rate and on both dimensions. For example, from 1920x1080@60 a
            // 1920x1080@120 mode is taken, but 1280x720@120 is not.
            Display.Mode bestMode = display.getMode();
            for (Display.Mode candidate : display.getSupportedModes()) {
                boolean refreshRateNotLower = candidate.getRefreshRate() >= bestMode.getRefreshRate();
                // The 4096 cap rejects any mode wider than 4096 physical pixels, however high its
                // refresh rate.
                boolean resolutionNotLower = candidate.getPhysicalWidth() >= bestMode.getPhysicalWidth() && candidate.getPhysicalHeight() >= bestMode.getPhysicalHeight() && candidate.getPhysicalWidth() <= 4096;
                if (resolutionNotLower && refreshRateNotLower) {
                    bestMode = candidate;
                }
            }

            attribs.preferredDisplayModeId = bestMode.getModeId();
            bestMode.getRefreshRate();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Before API 23 only the refresh rate can be requested, so the highest supported rate
            // wins, starting from the current one.
            float[] refreshRates = display.getSupportedRefreshRates();
            float maxRefreshRate = display.getRefreshRate();
            for (float rate : refreshRates) {
                if (rate > maxRefreshRate) {
                    maxRefreshRate = rate;
                }
            }

            attribs.preferredRefreshRate = maxRefreshRate;
        } else {
            display.getRefreshRate();
        }

        // The preferred mode or rate takes effect only once the modified attributes are written
        // back to the window.
        getWindow().setAttributes(attribs);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Input goes to the console first; Android's default handling runs only when the input
        // manager does not consume the event.
        return dispatchMotionEvent(event) || super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return dispatchKeyDown(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return dispatchKeyUp(event) || super.onKeyUp(keyCode, event);
    }

    private boolean dispatchMotionEvent(MotionEvent event) {
        XboxInputManager inputManager = XboxInputManager.getInstance();
        return inputManager.onMotionEvent(event);
    }

    private boolean dispatchKeyDown(KeyEvent event) {
        // Keys from virtual soft keys are not forwarded, which leaves them to the system through
        // super.onKeyDown.
        if ((event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0) {
            return false;
        } else {
            XboxInputManager inputManager = XboxInputManager.getInstance();
            return inputManager.onKeyDown(event);
        }
    }

    private boolean dispatchKeyUp(KeyEvent event) {
        if ((event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0) {
            return false;
        } else {
            XboxInputManager inputManager = XboxInputManager.getInstance();
            return inputManager.onKeyUp(event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frameListener = new FrameStats.FrameListener(this);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }

        // Below API 18 the activity is held in landscape, following the sensor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_stream);
        audioRenderer = new AudioPlayer(48000);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        // A decoder that supports AVC High profile is preferred; otherwise any AVC decoder is
        // accepted.
        codecInfo = CodecSelector.findDecoder("video/avc", MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        if (codecInfo == null) {
            codecInfo = CodecSelector.findDecoderForType("video/avc");
        }

        // With no decoder, the method returns before the surface callback is added, so nothing
        // ever tries to configure a null codec.
        if (codecInfo == null) {
            return;
        }

        try {
            codec = MediaCodec.createByCodecName(this.codecInfo.getName());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        codecNeedsWorkaround = CodecSelector.isVendorCodec(this.codecInfo.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.getWindow().setSustainedPerformanceMode(true);
        }

        // The surface callback is added last, so surfaceChanged can only run after the codec
        // exists.
        applyRefreshRate();
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before the join so the renderer loop can exit. The join comes before release so the
        // codec is not released while the renderer is still using it. With no decoder there is no
        // codec to release.
        stopRequested = true;

        try {
            // If the surface was never set up, rendererThread is null and the resulting exception
            // is swallowed here, so the codec check below still runs.
            rendererThread.join();
        } catch (Exception ignored) {
        }

        if (codec != null) {
            codec.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on while streaming; onPause clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateOnScreenController();

        // The lock is created and acquired only when none is held, so resuming repeatedly does not
        // stack acquisitions.
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "StreamActivity");
            // With reference counting off, the single release in onPause frees the lock however
            // many times acquire was called.
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the stream: audio is released and disconnect finishes the
        // activity, so nothing is resumed later.
        audioRenderer.release();
        disconnect();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The field is cleared so the next onResume creates and acquires a fresh lock.
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    void disconnect() {
        // The flag is set before the bridge calls, so a peer-disconnect callback that arrives
        // during or after them is ignored.
        disconnected = true;
        XboxNativeBridge.disconnectFromXbox();
        XboxNativeBridge.clearCallbacks();
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Android calls surfaceCreated before surfaceChanged, and this check enforces that order.
        if (!surfaceCreated) {
            throw new IllegalStateException("Surface changed before creation!");
        }

        if (!codecConfigured) {
            codecConfigured = true;
            // A fixed 1280x720 format is passed whatever the surface's width and height are.
            MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", 1280, 720);

            try {
                codec.configure(mediaFormat, holder.getSurface(), null, 0);
                // The decoded frame is scaled to fill the surface, and StreamView's measuring
                // decides the surface's shape.
                codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                codec.start();
            } catch (Exception e) {
                // The error is shown and the activity finishes. codecConfigured stays true, so a
                // later surfaceChanged does not try again.
                UiUtils.showAlertDialog(this, null, String.format("%s\n\n%s", getString(R.string.encoder_error), e.getMessage()), String.format("H264 encoder exception: %s", e.getMessage()), null);
                finish();
                return;
            }

            // The renderer and the bridge callbacks start only after codec.start succeeds, so
            // onVideoData never sees an unstarted codec.
            startRenderer();
            XboxNativeBridge.registerCallbacks(this);
            scheduleHideUi(1000);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (!surfaceCreated) {
            throw new IllegalStateException("Surface destroyed before creation!");
        }

        if (codecConfigured) {
        }
    }

    @SuppressLint("InlinedApi")
    private final Runnable hideUiRunnable = new FullscreenRunnable(this);

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Re-hide the system UI shortly after any of it becomes visible again
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && (visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0)) {
            // The system bars get 2000 ms on screen before they are hidden again.
            scheduleHideUi(2000);
        }
    }

    private void scheduleHideUi(int delay) {
        // The handler is null while the decor view is not attached; in that case nothing is
        // scheduled.
        Handler h = getWindow().getDecorView().getHandler();
        if (h != null) {
            // Removing before posting leaves at most one pending hide, and each call pushes its
            // deadline back.
            h.removeCallbacks(this.hideUiRunnable);
            h.postDelayed(this.hideUiRunnable, delay);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity brings the on-screen controller back into view.
        if (onScreenController != null) {
            onScreenController.setVisible(true);
        }
        return super.onTouchEvent(event);
    }

    private void updateOnScreenController() {
        // The old controller is removed first, so only one is ever in the layout after a resume.
        if (onScreenController != null) {
            ConstraintLayout view = findViewById(R.id.constraint_layout_stream);
            view.removeView(onScreenController);
        }
        onScreenController = new OnScreenControllerView(this, readControllerMode());
        // Pressing the controller's exit control ends the stream through the same disconnect path
        // as onPause.
        onScreenController.setOscListener(this::disconnect);

        ConstraintLayout view = findViewById(R.id.constraint_layout_stream);
        view.addView(onScreenController);
    }

    private int dequeueInputBufferIndex() {
        CodecSelector.elapsedMillis();
        int index = -1;

        try {
            // The codec is polled with 10000 µs (10 ms) timeouts until a buffer frees up or a stop
            // is requested. On a stop the negative index is returned, and the callers drop the
            // frame.
            while (index < 0 && !stopRequested) {
                index = codec.dequeueInputBuffer(10000L);
            }
        } catch (Exception e) {
            return -1;
        }

        CodecSelector.elapsedMillis();
        return index;
    }

    @Override
    public void onVideoData(int type, long timestamp, byte[] bytes, int data_size) {
        if (frameListener != null) {
            frameListener.sample();
        }

        // This runs before validation, so even a rejected packet counts as the latest frame time.
        lastFrameTime = System.nanoTime() / 1000L;

        // At least 5 bytes are required because byte 4 is read next, and data_size must fit within
        // the array.
        if (bytes == null || data_size < 5 || data_size > bytes.length) {
            return;
        }

        // This assumes a 4-byte start code, which puts the NAL header in byte 4. For example, 0x67
        // & 31 gives 7 (SPS) and 0x68 & 31 gives 8 (PPS).
        int nal_type = bytes[4] & 31;
        // After a successful config send, control falls through, so the same packet is also queued
        // below as ordinary data.
        if ((nal_type == 7 || nal_type == 8) && !configSent) {
            // Locate the SPS (type 7) and PPS (type 8) NAL units and submit them once as codec config
            int sps_start = -1;
            int pps_start = -1;
            int sps_end = -1;
            int pps_end = -1;

            int i;
            // Scans for 00 00 01 followed by an SPS header. The scan runs to the end, so the last
            // SPS in the packet wins.
            for (i = 0; i < data_size - 3; ++i) {
                if (bytes[i + 0] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 1 && (bytes[i + 3] & 31) == 7) {
                    // Stepping back one byte includes the leading zero of a 4-byte start code. For
                    // 00 00 00 01 67 the match is at i=1, so sps_start is 0, while a match at i=0
                    // gives -1, which is rejected below.
                    sps_start = i - 1;

                    // The search starts at the header byte and stops where the next 00 00 01
                    // begins.
                    for (sps_end = sps_start + 4; sps_end < data_size - 3; ++sps_end) {
                        if (bytes[sps_end + 0] == 0 && bytes[sps_end + 1] == 0 && bytes[sps_end + 2] == 1) {
                            break;
                        }
                    }
                    // When the next start code is 00 00 00 01 at offset k, the match lands at k+1,
                    // and stepping back makes the SPS end exclusively at k.
                    --sps_end;
                }
            }

            for (i = 0; i < data_size - 3; ++i) {
                if (bytes[i + 0] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 1 && (bytes[i + 3] & 31) == 8) {
                    pps_start = i - 1;

                    for (pps_end = pps_start + 4; pps_end < data_size - 3; ++pps_end) {
                        if (bytes[pps_end + 0] == 0 && bytes[pps_end + 1] == 0 && bytes[pps_end + 2] == 1) {
                            break;
                        }
                    }

                    // When no start code follows, the loop stops at data_size - 3, so the PPS is
                    // stretched to the end of the packet.
                    if (pps_end == data_size - 3) {
                        pps_end = data_size;
                    }
                }
            }

            // All four bounds must have been found; otherwise the packet is skipped and a config
            // is tried again on a later packet.
            if (sps_start < 0 || sps_end < 0 || pps_start < 0 || pps_end < 0) {
                return;
            }

            // The SPS needs at least a 4-byte start code plus a header byte, and both ranges must
            // stay within data_size.
            if (sps_end - sps_start < 5 || pps_end <= pps_start || sps_end > data_size || pps_end > data_size) {
                return;
            }

            int sps_size = sps_end - sps_start;
            this.spsBytes = new byte[sps_size];
            int pps_size = pps_end - pps_start;
            this.ppsBytes = new byte[pps_size];
            System.arraycopy(bytes, sps_start, spsBytes, 0, sps_size);
            System.arraycopy(bytes, pps_start, ppsBytes, 0, pps_size);
            ByteBuffer spsBuffer = ByteBuffer.wrap(spsBytes);
            // Position 5 skips the 4-byte start code and the header byte, so jcodec parses only
            // the SPS payload.
            spsBuffer.position(5);
            SeqParameterSet.read(spsBuffer);
            int inputBuffer = dequeueInputBufferIndex();
            if (inputBuffer < 0) {
                return;
            }

            ByteBuffer buf = getInputBuffer(inputBuffer);
            if (buf == null) {
                return;
            }

            // An empty buffer is queued to hand the index back to the codec. configSent stays
            // false, so the next SPS/PPS packet retries.
            if (buf.remaining() < spsBytes.length + ppsBytes.length) {
                queueInput(inputBuffer, 0, 0, timestamp, 0);
                return;
            }

            buf.put(spsBytes);
            buf.put(ppsBytes);
            // The codec-config flag makes the decoder treat SPS+PPS as stream setup; the buffer
            // position equals their combined length.
            if (!queueInput(inputBuffer, 0, buf.position(), timestamp, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
                return;
            }

            configSent = true;
        } else if (!configSent) {
            return;
        }

        int inputBuffer = dequeueInputBufferIndex();
        if (inputBuffer < 0) {
            return;
        }

        ByteBuffer buf = getInputBuffer(inputBuffer);
        if (buf == null) {
            return;
        }

        // As with the config path, a buffer that is too small is returned empty and the frame is
        // lost.
        if (buf.remaining() < data_size) {
            queueInput(inputBuffer, 0, 0, timestamp, 0);
            return;
        }

        // The buffer starts at position 0, so after the put its position equals data_size, the
        // length queued.
        buf.put(bytes, 0, data_size);
        if (!queueInput(inputBuffer, 0, buf.position(), timestamp, 0)) {
        }
    }

    @Override
    public void onAudioData(int type, long timestamp, byte[] frame, int frameSize) {
        // Samples are handed to the audio player on the callback's own thread.
        audioRenderer.writeSamples(frame, frameSize);
    }

    @Override
    public void onAudioConfigured(int channelCount, int samplesPerSecond) {
    }

    @Override
    public void onPeerDisconnected() {
        // The shutdown runs on a new thread. It is skipped when disconnect already ran locally.
        if (!disconnected) {
            new Thread(new StreamDisconnectRunnable(this, this)).start();
        }
    }

    @Override
    public boolean onStatistics(XboxNativeBridge.XboxGameStreamStats stats) {
        // Always returns true; the statistics are not used here.
        return true;
    }
}
