/*
 * Sends a series of ICMP echo requests to one address over a datagram ICMP socket and reports each
 * reply's round-trip time through a PingCallback. ping() runs on the caller's thread: it opens the
 * socket, starts a ReplyReceiver thread, then sends count requests spaced by intervalMs, recording
 * each send time in sentTimes under lock before sending. The receiver matches replies to those
 * times and raises maxRtt. After the last send, ping() waits twice maxRtt, clears running so the
 * receiver loop ends, and closes the socket. The protected socket and timing methods can be
 * overridden to replace the system calls.
 */
package com.taldelin.android.ping;

import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.HashMap;

// Using the IcmpPacket, this class implements an interface like `ping` to
// send ECHO_REQUEST packets, and receives ECHO_REPLY packets to calculate
// the time cost
public class Pinger {
    // Poll event for readable data, 1 where OsConstants.POLLIN is 0
    protected static final short POLLIN = (short) (OsConstants.POLLIN == 0 ? 1 : OsConstants.POLLIN);

    // Message to the caller of this Pinger
    public class PingResult {
        PingResult(short sequence, long rttMs) {
            this.sequence = sequence;
            this.rttMs = rttMs;
        }

        public short sequence;
        public long rttMs;
    }

    public interface PingCallback {
        void onSent(short sequence);

        void onReply(PingResult result);

        void onError(Exception e);
    }

    /**
     * Send time in milliseconds for each sequence, written by the sending thread and read by
     * ReplyReceiver; both sides hold lock.
     */
    HashMap<Short, Long> sentTimes = new HashMap<>();
    Object lock = new Object();
    final PingCallback callback;
    FileDescriptor socket;
    int intervalMs;
    /**
     * Marked volatile so the receiver thread sees the change when ping() sets it to false.
     */
    volatile boolean running;
    /**
     * Largest accepted round-trip time so far, set by ReplyReceiver and used to size the final
     * wait.
     */
    long maxRtt;

    private final InetAddress address;
    private final byte requestType;
    private Runnable receiver = new ReplyReceiver(this);


    public Pinger(InetAddress targetAddr, PingCallback callback) {
        this.address = targetAddr;
        if (callback == null) {
            throw new NullPointerException();
        }
        this.callback = callback;

        // ICMPv6 uses a different echo request type
        boolean isIpv6 = address instanceof Inet6Address;
        // 128 is the ICMPv6 echo request type and 8 the ICMPv4 one; IcmpPacket.parse accepts the
        // matching replies, 129 and 0.
        this.requestType = isIpv6 ? (byte) 128 : (byte) 8;
        this.running = false;
        maxRtt = 0;
    }

    protected int sendPacket(FileDescriptor s, ByteBuffer buffer) throws ErrnoException, SocketException {
        return Os.sendto(s, buffer, 0, address, 7);
    }

    protected int receivePacket(FileDescriptor s, byte[] buffer, int flags) throws ErrnoException, SocketException {
        return Os.recvfrom(s, buffer, 0, buffer.length, flags, null);
    }

    /**
     * Sleeps for the interval; an interrupt ends the sleep early and the caller carries on.
     */
    protected void waitInterval(int intervalMs) {
        try {
            Thread.sleep(intervalMs);
        } catch (InterruptedException e) {
            // Just ignore
        }
    }

    /**
     * Blocks the caller until every request is sent and the final wait is over; all outcomes
     * arrive through the callback rather than as exceptions.
     */
    public void ping(int intervalMs, int count) {
        this.intervalMs = intervalMs;
        // open the ICMP socket with the appropriate constants
        final int domain;
        final int protocol;
        boolean isIpv6 = address instanceof Inet6Address;
        if (isIpv6) {
            domain = OsConstants.AF_INET6;
            protocol = OsConstants.IPPROTO_ICMPV6;
        } else {
            domain = OsConstants.AF_INET;
            protocol = OsConstants.IPPROTO_ICMP;
        }
        try {
            // Open a datagram socket instead of a raw socket.
            socket = createSocket(domain, protocol);
            if (socket.valid()) {
                // set the TOS
                try {
                    setTypeOfService(socket);
                    // Receive replies.
                    running = true;
                    // running is set before the thread starts, because the receiver loop exits at
                    // once while it is false.
                    new Thread(receiver).start();
                    // Send packets.
                    for (int i = 0; i < count; i++) {
                        // Sequences are i narrowed to short, so past 32767 they wrap to negative
                        // values and reuse keys in sentTimes.
                        short sequence = (short) i;
                        IcmpPacket request = new IcmpPacket(requestType, sequence);
                        ByteBuffer requestBytes = request.encode();
                        try {
                            // Get and store the timestamp before we send, in case the reply
                            // comes back really fast and the reader thread parses the received
                            // packet before sendto returns.
                            long sendTime = System.currentTimeMillis();
                            synchronized (lock) {
                                sentTimes.put(sequence, sendTime);
                            }
                            int ret = sendPacket(socket, requestBytes);
                            callback.onSent(sequence);
                            if (ret < 0) {
                                callback.onError(new IOException("sendto() failed"));
                                // A failed send ends the run; the code after the loop still waits
                                // and closes the socket.
                                break;
                            }
                        } catch (ErrnoException e) {
                            callback.onError(e);
                            break;
                        }
                        waitInterval(this.intervalMs);
                    }
                    // With a largest RTT of 40 ms this waits 80 ms; if no reply has been accepted,
                    // maxRtt is 0 and there is no wait.
                    waitInterval((int)(maxRtt * 2));    // wait for the receiver to receive the last reply
                    // The receiver thread exits once 'running' is false
                    running = false;
                } finally {
                    closeSocket(socket);
                }
            } else {
                // The socket is invalid, as an exception.
                callback.onError(new IOException("Invalid FD " + this.socket.toString()));
            }
        } catch (ErrnoException | IOException e) {
            callback.onError(e);
        }
    }

    protected void closeSocket(FileDescriptor socket) throws ErrnoException {
        Os.close(socket);
    }

    protected FileDescriptor createSocket(int domain, int protocol) throws ErrnoException {
        return Os.socket(domain, OsConstants.SOCK_DGRAM, protocol);
    }

    /**
     * Sets the same IP_TOS value on every API level: directly from Android O onward, and through
     * reflection on earlier releases, where a missing or failing method is silently skipped.
     */
    protected void setTypeOfService(FileDescriptor socket) throws ErrnoException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Os.setsockoptInt(socket, OsConstants.IPPROTO_IP, OsConstants.IP_TOS, 0x10);
        } else {
            try {
                Class[] parameterTypes = new Class[4];
                parameterTypes[0] = FileDescriptor.class;
                parameterTypes[1] = int.class;
                parameterTypes[2] = int.class;
                parameterTypes[3] = int.class;
                Os.class.getMethod("setsockoptInt", parameterTypes).
                        invoke(null, socket, OsConstants.IPPROTO_IP, OsConstants.IP_TOS, 0x10);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ignored) {
            }
        }
    }
}
