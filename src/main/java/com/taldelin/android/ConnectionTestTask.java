/*
 * Runs a connection test off the UI thread. It asks the profile to find its console, then pings
 * the found address PING_COUNT times, PING_INTERVAL_MS apart. It builds the result text from the
 * sent list, the replies and the failure flag held by the tester, and posts that text back to the
 * UI thread. A console that is not found ends the test early with only the not-found text.
 */
package com.taldelin.android;

import com.taldelin.android.ping.Pinger;
import com.taldelin.android.sideload.R;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Runs off the UI thread: the console lookup and the pings block.
 */
class ConnectionTestTask implements Runnable {
    private static final int PING_COUNT = 4;
    private static final int PING_INTERVAL_MS = 1000;

    final ConnectionTester tester;
    final XboxProfile profile;

    ConnectionTestTask(ConnectionTester tester, XboxProfile profile) {
        this.tester = tester;
        this.profile = profile;
    }

    @Override
    public void run() {
        final XboxNativeBridge.XboxConnectResult result = profile.testConnection();
        if (result.xboxFindRes == XboxNativeBridge.XBOX_NOT_FOUND) {
            report(tester.activity.getString(R.string.connection_tester_not_found));
            return;
        }

        try {
            // An address that cannot be resolved marks the ping as failed instead of ending the
            // test, so the found text is still reported.
            new Pinger(InetAddress.getByName(result.hostIpAddress), new ConnectionTestListener(this)).ping(PING_INTERVAL_MS, PING_COUNT);
        } catch (UnknownHostException e) {
            tester.pingFailed = true;
        }

        String message = String.format(tester.activity.getString(R.string.connection_tester_found), result.hostIpAddress);
        final int sent = tester.sentSequences.size();
        if (tester.pingFailed || sent == 0) {
            message = String.format("%s\n%s", message, tester.activity.getString(R.string.connection_tester_ping_failed));
        }
        else {
            final int received = tester.receivedReplies.size();
            // Loss is a truncated integer percent: 4 sent and 3 received gives 100 / 4 = 25, and 3
            // sent with 2 received gives 100 / 3 = 33.
            message = String.format("%s\n%s", message, String.format(tester.activity.getString(R.string.connection_tester_packets),
                    sent, received, (sent - received) * 100 / sent));
            // Round-trip times exist only for the replies that came back.
            if (received > 0) {
                long min = Long.MAX_VALUE;
                long max = 0;
                long total = 0;
                for (Pinger.PingResult reply : tester.receivedReplies.values()) {
                    min = Math.min(min, reply.rttMs);
                    max = Math.max(max, reply.rttMs);
                    total += reply.rttMs;
                }
                // The average uses integer division, so replies of 10, 11 and 13 ms show 34 / 3 =
                // 11.
                message = String.format("%s\n%s", message, String.format(tester.activity.getString(R.string.connection_tester_rtt),
                        min, total / received, max));
            }
        }
        report(message);
    }

    private void report(final String message) {
        tester.activity.runOnUiThread(() -> tester.showResult(message));
    }
}
