/*
 * Closes the registration activity it was built with whenever the view it listens to is clicked.
 */
package com.taldelin.android;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    final RegisterActivity activity;

    FinishClickListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.finish();
    }
}
