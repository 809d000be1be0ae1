/*
 * Holds one test's shared state. runTest shows a progress dialog and starts ConnectionTestTask on
 * a new thread. That task reads the sent sequences, the replies and the failure flag, then calls
 * showResult to close the dialog and show the alert. showResult needs runTest to have set the
 * dialog first.
 */
package com.taldelin.android;

import android.app.Activity;
import android.app.Dialog;

import com.taldelin.android.ping.Pinger;
import com.taldelin.android.sideload.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tests one profile's console: finds it, pings it and reports the figures in an alert.
 */
class ConnectionTester {
    final Activity activity;
    /**
     * Filled by the pinger's reply thread, hence a concurrent map.
     */
    final Map<Short, Pinger.PingResult> receivedReplies = new ConcurrentHashMap<>();
    /**
     * Sequence numbers of the pings sent; their count is the sent figure in the report.
     */
    final List<Short> sentSequences = new ArrayList<>();
    boolean pingFailed = false;
    private Dialog progressDialog;

    ConnectionTester(Activity activity) {
        this.activity = activity;
    }

    void runTest(XboxProfile profile) {
        progressDialog = UiUtils.showLoadingDialog(activity, activity.getString(R.string.connection_tester_running));
        new Thread(new ConnectionTestTask(this, profile)).start();
    }

    /**
     * Call on the UI thread.
     */
    void showResult(String message) {
        progressDialog.dismiss();
        UiUtils.showAlertDialog(activity, activity.getString(R.string.connection_tester_title), message, null, null);
    }
}
