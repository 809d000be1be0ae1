/*
 * Wraps a support message so it can be posted as a task; the log comes from LogCollector and goes
 * to SupportMailer together with the text.
 */
package com.taldelin.android;

import android.app.Activity;

import diagnostics.log.capture.LogCollector;

/**
 * Sends the given text with the log collected at that moment to support.
 */
class SendDebugInfoRunnable implements Runnable {
    final String message;
    final Activity activity;

    SendDebugInfoRunnable(String message, Activity activity) {
        this.message = message;
        this.activity = activity;
    }

    @Override
    public void run() {
        SupportMailer.sendDebugInfo(activity, message, LogCollector.collect(activity));
    }
}
