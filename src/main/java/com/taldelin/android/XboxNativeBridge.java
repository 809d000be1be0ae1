/*
 * Declares the Java side of a native streaming library. It holds constants for license types,
 * error codes, discovery results and gamepad button bits, plain result classes that the native
 * methods return, and native entry points for setup, scanning, registration, connection and input.
 * Its static bridge methods deliver stream events to one callbacks object held in a static field.
 * Until a client registers, audio, audio-config, disconnect and statistics events are dropped,
 * while video buffers are copied and queued; registerCallbacks replays them in arrival order, and
 * clearCallbacks detaches the client and empties the queue.
 */
package com.taldelin.android;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.List;

public class XboxNativeBridge {
    private static final String TAG = "XboxNativeBridge";

    public static final int LICENSE_TYPE_NONE = -1;
    public static final int LICENSE_TYPE_OSX = 0;
    public static final int LICENSE_TYPE_ANDROID_PLAYSTORE = 1;
    public static final int LICENSE_TYPE_ANDROID_SIDELOAD = 2;

    public static final String LICENSE_TAG_PLAYSTORE = "ANDROID_PLAYSTORE";
    public static final String LICENSE_TAG_SIDELOAD = "ANDROID_SIDELOAD";

    /**
     * Zero is success and every failure code is negative. By name the codes fall into ranges:
     * -7000s for the MSA login, -4000s and -2000s for connecting, and -8000s for server errors.
     */
    public static final int XBOX_ERROR_OK = 0;
    public static final int XBOX_ERROR_MISC = -1;
    public static final int XBOX_ERROR_NEED_MSA_REFRESH = -2;

    public static final int XBOX_MSA_BROWSER_FAILED = -7007;
    public static final int XBOX_MSA_LOGIN_FIELDS_MISSING = -7008;
    public static final int XBOX_MSA_ADD_CHILD_ACCOUNT = -7011;
    public static final int XBOX_MSA_INVALID_SECURITY_TOKEN = -7010;
    public static final int XBOX_MSA_HTTP_ERROR = -7004;

    public static final int XBOX_CONNECT_SMARTGLASS_PRESENCE_TIMEOUT = -4001;
    public static final int XBOX_CONNECT_SMARTGLASS_CRYPTO_CTX = -4002;
    public static final int XBOX_CONNECT_SMARTGLASS_CONNECT_TIMEOUT_1 = -4003;
    public static final int XBOX_CONNECT_SMARTGLASS_CONNECT_TIMEOUT_2 = -4004;
    public static final int XBOX_CONNECT_SMARTGLASS_CONNECT_RES = -4005;
    public static final int XBOX_CONNECT_SMARTGLASS_CONNECT_CYCLE_TIMEOUT = -4006;
    public static final int XBOX_CONNECT_NANO_READY_TIMEOUT = -2005;
    public static final int XBOX_CONNECT_CONSOLE_PAIRING = -2004;

    public static final int XBOX_SERVER_ERROR_TIMEOUT = -8011;
    public static final int XBOX_SERVER_ERROR_CONNECTION_ERROR = -8012;
    public static final int XBOX_SERVER_ERROR_SERVER_REJECTED = -8013;
    public static final int XBOX_SERVER_ERROR_HTTP_STATUS = -8014;
    public static final int XBOX_SERVER_ERROR_TOO_MANY_ACTIVATIONS = -8002;
    public static final int XBOX_SERVER_ERROR_TRIAL_EXPIRED = -8001;
    public static final int XBOX_SERVER_ERROR_VERSION_RETIRED = -8007;

    /**
     * NOT_FOUND has the same value, -1, as ERROR_MISC and LICENSE_TYPE_NONE. A code therefore
     * means something only when read from the field or call that produced it.
     */
    public static final int XBOX_NOT_FOUND = -1;
    public static final int XBOX_FOUND_LOCAL = 1;
    public static final int XBOX_FOUND_REMOTE = 2;

    public static final int STS_ERROR_NONE = 0;

    /**
     * Each button is one bit, so pressed buttons combine with OR. For example, A with D-pad up is
     * 0x100 | 0x1 = 0x101. The seventeen bits run from 0x1 to 0x10000 and fit in an int.
     */
    public static final int XBPAD_DPAD_UP = 0x1;
    public static final int XBPAD_DPAD_DOWN = 0x2;
    public static final int XBPAD_DPAD_LEFT = 0x4;
    public static final int XBPAD_DPAD_RIGHT = 0x8;

    public static final int XBPAD_BUTTON_LB = 0x10;
    public static final int XBPAD_BUTTON_RB = 0x20;
    public static final int XBPAD_BUTTON_LT = 0x40;
    public static final int XBPAD_BUTTON_RT = 0x80;

    public static final int XBPAD_BUTTON_A = 0x100;
    public static final int XBPAD_BUTTON_B = 0x200;
    public static final int XBPAD_BUTTON_X = 0x400;
    public static final int XBPAD_BUTTON_Y = 0x800;

    public static final int XBPAD_BUTTON_VIEW = 0x1000;
    public static final int XBPAD_BUTTON_MENU = 0x2000;
    public static final int XBPAD_BUTTON_XBOX = 0x4000;
    public static final int XBPAD_BUTTON_LEFT_THUMB = 0x8000;
    public static final int XBPAD_BUTTON_RIGHT_THUMB = 0x10000;

    /**
     * The only client that receives bridge events; null means none is registered.
     */
    private static XboxBridgeCallbacks mCallbacks = null;
    /**
     * Copies of video buffers that arrived while no client was registered, in arrival order, and
     * changed only under the class lock.
     */
    private static List<byte[]> mAccumulatedH264 = new ArrayList<>();

    /**
     * Implemented by the streaming client. Each method is called from the matching bridge method
     * below, on that caller's thread.
     */
    public interface XboxBridgeCallbacks {
        void onPeerDisconnected();
        void onVideoData(int flags, long pts, byte[] data, int length);
        void onAudioData(int flags, long pts, byte[] data, int length);
        void onAudioConfigured(int channelCount, int sampleRate);
        /**
         * Its result becomes the return value of bridgeUpdateStatistics.
         */
        boolean onStatistics(XboxGameStreamStats stats);
    }

    // Used to pass information about a found Xbox to the app layer.
    public static class XboxDevice {
        int deviceIndex;
        String deviceName;
        XboxDevice(int o_deviceIndex, String o_deviceName) {
            deviceIndex = o_deviceIndex;
            deviceName = o_deviceName;
        }
    }

    /**
     * One snapshot of controller input passed to updateInputState. All values start at zero, and
     * digitalButtons holds an OR of the XBPAD_ bits.
     */
    public static class XboxControllerState {
        float LT = 0.0f;
        float RT = 0.0f;
        float leftThumbX = 0.0f;
        float leftThumbY = 0.0f;
        float rightThumbX = 0.0f;
        float rightThumbY = 0.0f;
        int digitalButtons = 0;

        XboxControllerState() {
        }
    }

    public static class XboxRegisterResult {
        int errorCode;
        int secondaryErrorCode;
        int stsError;
        String gamerTag;

        XboxRegisterResult(int o_errorCode, int o_secondaryErrorCode, int o_stsError, String o_gamerTag) {
            errorCode = o_errorCode;
            secondaryErrorCode = o_secondaryErrorCode;
            stsError = o_stsError;
            gamerTag = o_gamerTag;
        }
    }

    public static class XboxConnectResult {
        int xboxFindRes;
        int xboxError;
        int stsError;
        String hostIpAddress;

        XboxConnectResult(int o_xboxFindRes, int o_xboxError, int o_stsError, String o_hostIpAddress) {
            xboxFindRes = o_xboxFindRes;
            xboxError = o_xboxError;
            stsError = o_stsError;
            hostIpAddress = o_hostIpAddress;
        }
    }

    /**
     * Frame, packet and byte counters that bridgeUpdateStatistics passes unchanged to the client's
     * onStatistics.
     */
    public static class XboxGameStreamStats {
        int goodFrames;
        int droppedFrames;
        int repairedFrames;
        int missedFrames;
        int outOfOrderPacket;
        int timedOutInputAcks;
        int networkReceivedBytes;

        XboxGameStreamStats(int o_goodFrames, int o_droppedFrames, int o_repairedFrames, int o_missedFrames, int o_outOfOrderPacket, int o_timedOutInputAcks, int o_networkReceivedBytes) {
            goodFrames = o_goodFrames;
            droppedFrames = o_droppedFrames;
            repairedFrames = o_repairedFrames;
            missedFrames = o_missedFrames;
            outOfOrderPacket = o_outOfOrderPacket;
            timedOutInputAcks = o_timedOutInputAcks;
            networkReceivedBytes = o_networkReceivedBytes;
        }
    }

    public static class LicenseValidationResult {
        int xboxError;
        int serverError;

        LicenseValidationResult(int o_xboxError, int o_serverError) {
            xboxError = o_xboxError;
            serverError = o_serverError;
        }
    }

    public static native int initBridge(String saveDir, String licenseTag, AssetManager assetManager, String deviceId, int clientFlags);
    public static native String getLicenseBundle();
    public static native int getLicenseType();
    public static native LicenseValidationResult validateLicense(String tag);

    /**
     * XboxScanRunnable passes the activity's scanAddress here, which IpAddressClickListener fills
     * with the address the user typed.
     */
    public static native XboxDevice[] scanForXboxes(String extraAddress);
    public static native XboxConnectResult connectToXbox();
    public static native XboxRegisterResult registerXbox(int xboxDeviceIndex, String daToken, String sessionKey, String tokenCreation, String tokenExpiry);
    public static native void updateInputState(XboxControllerState state);
    public static native boolean disconnectFromXbox();

    /**
     * Synchronized on the class, so it cannot interleave with registerCallbacks or clearCallbacks:
     * each buffer either reaches the client or is queued before a flush. The inner block re-enters
     * the lock this method already holds.
     */
    public static synchronized void bridgeFeedVideoData(int flags, long pts, byte[] data, int length) {
        XboxBridgeCallbacks callbacks = mCallbacks;

        if (callbacks != null) {
            callbacks.onVideoData(flags, pts, data, length);
        }
        else {
            // Accumulate this until the client registers for callbacks
            synchronized (XboxNativeBridge.class)
            {
                // Copies only the first length bytes. A 4096-byte array with length 1200 queues
                // 1200 bytes, and the queued bytes stay the same if the caller later changes its
                // array.
                byte[] dataCopy = new byte[length];
                System.arraycopy(data, 0, dataCopy, 0, length);

                mAccumulatedH264.add(dataCopy);
            }
        }
    }

    /**
     * Not synchronized and never queued, so audio that arrives before registration is lost.
     */
    public static void bridgeFeedAudioData(int flags, long pts, byte[] data, int length) {
        XboxBridgeCallbacks callbacks = mCallbacks;
        if (callbacks != null) {
            callbacks.onAudioData(flags, pts, data, length);
        }
    }

    /**
     * An audio configuration reported before a client registers is not kept for it.
     */
    public static void bridgeConfigureAudioStream(int channelCount, int sampleRate) {
        XboxBridgeCallbacks callbacks = mCallbacks;
        if (callbacks != null) {
            callbacks.onAudioConfigured(channelCount, sampleRate);
        }
    }

    /**
     * A disconnect reported while no client is registered is not remembered.
     */
    public static void bridgePeerDisconnected() {
        XboxBridgeCallbacks callbacks = mCallbacks;

        if (callbacks != null) {
            callbacks.onPeerDisconnected();
        }
    }

    /**
     * Gives false when no client is registered, and otherwise the client's own answer.
     */
    public static boolean bridgeUpdateStatistics(XboxGameStreamStats statistics) {
        XboxBridgeCallbacks callbacks = mCallbacks;

        if (callbacks != null) {
            return callbacks.onStatistics(statistics);
        }
        else {
            return false;
        }
    }

    /**
     * Hands the queue to the new client in arrival order. Each replayed buffer gets flags 0 and
     * pts 0, because the original values were not stored. callbacks must be non-null whenever
     * frames are queued, since the flush calls it directly.
     */
    public static synchronized void registerCallbacks(final XboxBridgeCallbacks callbacks)
    {
        mCallbacks = callbacks;

        // Flush out all pending H.264 data
        for (byte[] frame : mAccumulatedH264) {
            mCallbacks.onVideoData(0, 0, frame, frame.length);
        }
        // Emptied after the flush so each queued buffer is delivered once.
        mAccumulatedH264.clear();
    }

    /**
     * After this, new video is queued again until the next registerCallbacks.
     */
    public static synchronized void clearCallbacks()
    {
        mCallbacks = null;
        mAccumulatedH264.clear();
    }
}
