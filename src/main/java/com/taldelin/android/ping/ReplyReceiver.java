/*
 * Receive loop that Pinger.ping() runs on its own thread. While running is true it reads one
 * 8-byte reply at a time, parses it with IcmpPacket, looks up the matching send time under the
 * pinger's lock, and reports the round-trip time through the callback.
 */
package com.taldelin.android.ping;

class ReplyReceiver implements Runnable {
    final Pinger pinger;

    ReplyReceiver(Pinger pinger) {
        super();
        this.pinger = pinger;
    }

    @Override
    public void run() {
        while (pinger.running) {
            // Every exception in the body is swallowed, and the loop reads again for as long as
            // running holds.
            try {
                // Read and parse reply packet.
                byte[] replyBytes = new byte[8];
                pinger.receivePacket(pinger.socket, replyBytes, pinger.intervalMs);

                // Get the time that we got the reply, and figure out the RTT.
                long replyTime = System.currentTimeMillis();
                IcmpPacket reply = IcmpPacket.parse(replyBytes);
                if (reply == null) {
                    continue;
                }
                // Get the sequence number of the reply, which indicates the packet we requested.
                short replySequence = reply.getSequence();

                // Get the send time that we calculate the RTT
                long sendTime = -1;
                synchronized (pinger.lock) {
                    if (pinger.sentTimes.containsKey(replySequence))
                        sendTime = pinger.sentTimes.get(replySequence);
                }
                long rttMs = replyTime - sendTime;

                // Invalid time indicates the reply doesn't match the request, ignored
                if (rttMs < 0 || rttMs > 10_000) {  // over 10s
                    continue;
                }

                if (rttMs > pinger.maxRtt) pinger.maxRtt = rttMs;  // record the largest RTT value

                // Report the result
                pinger.callback.onReply(pinger.new PingResult(replySequence, rttMs));

            } catch (Exception e) {
                // Ignore
            }
        }
    }
}
