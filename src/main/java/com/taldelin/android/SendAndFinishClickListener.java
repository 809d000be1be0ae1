package com.taldelin.android;

import android.app.Activity;
import android.view.View;

import diagnostics.log.capture.LogCollector;

/**
 * On click, sends debug info with logs collected at that moment, then finishes the registration
 * activity.
 */
class SendAndFinishClickListener implements View.OnClickListener {
    final RegisterActivity activity2;
    final String value;
    final Activity value2;

    SendAndFinishClickListener(RegisterActivity outter, String v, Activity v2) {
        this.activity2 = outter;
        this.value = v;
        this.value2 = v2;
    }

    @Override
    public void onClick(View view) {
         SupportMailer.sendDebugInfo(value2, value, LogCollector.collect(value2));
         activity2.finish();
    }
}
