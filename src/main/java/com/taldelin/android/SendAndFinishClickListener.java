/*
 * On click, sends debug information with the given message and the logs LogCollector gathers from
 * the activity, then finishes the RegisterActivity.
 */
package com.taldelin.android;

import android.app.Activity;
import android.view.View;

import diagnostics.log.capture.LogCollector;

class SendAndFinishClickListener implements View.OnClickListener {
    final RegisterActivity registerActivity;
    final String message;
    final Activity activity;

    SendAndFinishClickListener(RegisterActivity registerActivity, String message, Activity activity) {
        this.registerActivity = registerActivity;
        this.message = message;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
         // Logs are collected at click time, not when the listener is built.
         SupportMailer.sendDebugInfo(activity, message, LogCollector.collect(activity));
         registerActivity.finish();
    }
}
