package com.taldelin.android;

import android.util.Log;

import com.taldelin.android.ping.Pinger;

class ConnectionTestListener implements Pinger.PingCallback {
    final ConnectionTestTask state;

    ConnectionTestListener(ConnectionTestTask ctt){
        this.state = ctt;
    }

    @Override
    public void onReply(Pinger.PingResult result) {
        Log.i("ConnectionTester", "onPingReceivedReply: " + result.sequence + ", " + result.rttMs + "ms");
        // Only the first reply per sequence is kept, so a duplicate does not overwrite the
        // recorded RTT.
        if(state.tester.receivedReplies.containsKey(result.sequence) == false){
            state.tester.receivedReplies.put(result.sequence, result);
        }

    }

    @Override
    public void onError(Exception ex) {
        Log.i("ConnectionTester", "onPingException: " + ex);
        // Any single error marks the whole test as failed.
        state.tester.pingFailed = true;
    }

    @Override
    public void onSent(short sequence) {
        Log.i("ConnectionTester", "onPingSent: " + sequence);
        // Sequences are recorded as they are sent, so replies can be matched against them.
        state.tester.sentSequences.add(Short.valueOf(sequence));
    }
}
