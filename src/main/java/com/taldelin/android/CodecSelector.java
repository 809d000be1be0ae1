/*
 * Picks an Android decoder for a MIME type, optionally one that reports a given profile.
 * findDecoder tries the profile search, which skips decoders whose names start with an ignored
 * prefix, and uses the plain type search only if that throws. Both searches walk a fresh list of
 * the platform's regular codecs in reported order, so the first match wins.
 */
package com.taldelin.android;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CodecSelector {
    /**
     * Prefixes excluded only by findDecoderForTypeAndProfile; findDecoderForType does not consult
     * this list.
     */
    private static final List<String> ignoredCodecNames;
    private static final List<String> hardwareCodecVendors;

    /**
     * Monotonic milliseconds from System.nanoTime; only the difference between two calls means
     * anything.
     */
    public static long elapsedMillis() {
        return System.nanoTime() / 1000000;
    }

    static {
        // Codec name prefixes skipped when looking for a decoder by profile
        ignoredCodecNames = new LinkedList<>();
        // When Build.HARDWARE is ranchu or cheets, the omx.google and AVCDecoder prefixes are not
        // added, so those decoders stay eligible there.
        if (!(Build.HARDWARE.equals("ranchu") || Build.HARDWARE.equals("cheets"))) {
            ignoredCodecNames.add("omx.google");
            ignoredCodecNames.add("AVCDecoder");
        }
        ignoredCodecNames.add("OMX.ffmpeg");
        ignoredCodecNames.add("OMX.qcom.video.decoder.hevcswvdec");
        ignoredCodecNames.add("OMX.SEC.hevc.sw.dec");

        // Codec name prefixes of vendor decoders
        hardwareCodecVendors = new LinkedList<>();
        hardwareCodecVendors.add("omx.nvidia");
        hardwareCodecVendors.add("omx.qcom");
        hardwareCodecVendors.add("omx.brcm");
    }

    public static MediaCodecInfo findDecoder(String mimeType, int profile) {
        try {
            return findDecoderForTypeAndProfile(mimeType, profile);
        }
        catch (Exception e) {
            // Only an exception reaches this fallback; a null from the profile search, meaning
            // nothing matched, is returned as is.
            return findDecoderForType(mimeType);
        }
    }

    public static boolean isVendorCodec(String codecName) {
        return startsWithAny(hardwareCodecVendors, codecName);
    }

    private static boolean startsWithAny(List<String> list, String string) {
        for (String item : list) {
            // Case-insensitive prefix test that skips names shorter than the prefix:
            // OMX.qcom.video.decoder.avc matches omx.qcom, but OMX.q does not.
            if (string.length() >= item.length() && string.substring(0, item.length()).equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }

    public static MediaCodecInfo findDecoderForType(String mimeType) {
        for (MediaCodecInfo codec : listCodecs()) {
            if (codec.isEncoder()) {
                continue;
            }

            for (String type : codec.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return codec;
                }
            }
        }
        return null;
    }

    private static MediaCodecInfo findDecoderForTypeAndProfile(String mimeType, int profile) {
        for (MediaCodecInfo codec : listCodecs()) {
            if (codec.isEncoder() || startsWithAny(ignoredCodecNames, codec.getName())) {
                continue;
            }

            for (String type : codec.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    MediaCodecInfo.CodecCapabilities caps = codec.getCapabilitiesForType(type);
                    // A profile of -1 takes the first non-ignored decoder for the type without
                    // looking at its profile levels.
                    if (profile == -1) {
                        return codec;
                    }

                    for (MediaCodecInfo.CodecProfileLevel profileLevel : caps.profileLevels) {
                        if (profileLevel.profile == profile) {
                            return codec;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static LinkedList<MediaCodecInfo> listCodecs() {
        LinkedList<MediaCodecInfo> codecs = new LinkedList<>();

        // REGULAR_CODECS is the platform's list for normal buffer-based use rather than
        // ALL_CODECS; a new list is built on every call.
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        Collections.addAll(codecs, codecList.getCodecInfos());

        return codecs;
    }
}
