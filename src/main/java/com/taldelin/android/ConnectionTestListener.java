/*
 * Receives ping events for a connection test and records them in state owned by the task's tester.
 * It keeps the first reply for each sequence number, adds every sent sequence, and sets a flag on
 * any error.
 */
package com.taldelin.android;

import android.util.Log;

import com.taldelin.android.ping.Pinger;

class ConnectionTestListener implements Pinger.PingCallback {
    final ConnectionTestTask task;

    ConnectionTestListener(ConnectionTestTask task){
        this.task = task;
    }

    @Override
    public void onReply(Pinger.PingResult result) {
        Log.i("ConnectionTester", "onPingReceivedReply: " + result.sequence + ", " + result.rttMs + "ms");
        // Only the first reply for a sequence is stored, so a duplicate reply never overwrites the
        // round-trip time already recorded.
        if(task.tester.receivedReplies.containsKey(result.sequence) == false){
            task.tester.receivedReplies.put(result.sequence, result);
        }

    }

    @Override
    public void onError(Exception ex) {
        Log.i("ConnectionTester", "onPingException: " + ex);
        task.tester.pingFailed = true;
    }

    @Override
    public void onSent(short sequence) {
        Log.i("ConnectionTester", "onPingSent: " + sequence);
        task.tester.sentSequences.add(Short.valueOf(sequence));
    }
}
