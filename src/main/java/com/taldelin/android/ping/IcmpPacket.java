/*
 * Builds and reads the 8-byte ICMP echo header used by Pinger. encode() writes the type, a zero
 * code, a fixed identifier and the sequence, then fills in the checksum over those 8 bytes.
 * parse() reads the same layout back and accepts only echo replies (type 0 for ICMPv4, 129 for
 * ICMPv6) with code 0, returning null otherwise.
 */
package com.taldelin.android.ping;

import android.util.Log;

import java.nio.ByteBuffer;

public class IcmpPacket {
    private static final String TAG = Pinger.class.getSimpleName();
    private final byte type;
    private short sequence;

    public IcmpPacket(byte type, short sequence) {
        this.type = type;
        this.sequence = sequence;
    }

    public static IcmpPacket parse(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        byte type = buffer.get(); // Type
        byte code = buffer.get(); // Code
        buffer.getShort(); // Checksum
        buffer.getShort(); // Identifier
        short seq = buffer.getShort(); // Sequence

        // Only echo replies are kept; Pinger sends type 8 or 128 requests, and any other message
        // yields null.
        if (type != 0 && type != (byte) 129) {
            Log.e(TAG, "invalid ICMP type: " + type);
            return null;
        }

        if (code != 0) {
            Log.e(TAG, "invalid ICMP code: " + code);
            return null;
        }

        return new IcmpPacket(type, seq);
    }

    /**
     * Computes the one's complement sum in two passes: the high bytes of each 16-bit word first,
     * then the low bytes, folding the carry back after every add. Because that sum does not depend
     * on order, the result equals the word-by-word sum. For the words 0x0800 and 0x0001 the sum is
     * 0x0801, and the complemented result is 0xF7FE.
     */
    static short checksum(byte buf[], int length) {
        int sum = 0;
        // Checksum the 1st byte of each pair as a 16 bit value
        for (int i = 0; i < length; i += 2) {
            int total = sum + ((buf[i] & 0xff) << 8);
            sum = (total >> 16) + (total & 0xffff);
        }

        // Checksum the 2nd byte of each pair as an 8 bit value
        for (int i = 1; i < length; i += 2) {
            int total = sum + (buf[i] & 0xff);
            sum = (total >> 16) + (total & 0xffff);
        }

        return (short) ((sum & 0xffff) + (sum >> 16) ^ 0xffff);
    }

    /**
     * Create an ICMP request.
     * ICMP request structure is as follows:
     * - Type (1 byte)
     * - Code (1 byte)
     * - Checksum:
     *   The checksum is the 16-bit ones's complement of the one's
     *   complement sum of the ICMP message starting with the ICMP Type.
     *   For computing the checksum, the checksum field should be zero.
     * - Identifier (2 bytes)
     * - Sequence (2 bytes)
     */
    public ByteBuffer encode() {
        byte[] packet = new byte[8];
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        buffer.put(type); // Type
        buffer.put((byte) 0); // Code
        int checksumOffset = buffer.position();
        // Skips the checksum field, leaving its two bytes zero while the sum is taken.
        buffer.position(checksumOffset + 2);
        buffer.putShort((short) 3515); // Identifier

        buffer.putShort(sequence); // Sequence

        // Fill in the checksum once we have the entire payload.
        buffer.putShort(checksumOffset, checksum(packet, packet.length));
        // flip() sets the limit to 8 and the position to 0, so sendto reads the whole packet.
        buffer.flip();

        return buffer;
    }

    public short getSequence() {
        return sequence;
    }
}
