/*
 * Closes the dialog before running the optional task, so the dialog is gone even if the task opens
 * another screen or fails.
 */
package com.taldelin.android;

import android.app.AlertDialog;
import android.view.View;

/**
 * A dialog button's click: dismisses the dialog, then runs the task when there is one.
 */
class RunAndDismissOkListener implements View.OnClickListener {
    final Runnable task;
    final AlertDialog dialog;

    RunAndDismissOkListener(Runnable task, AlertDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (task != null) {
            task.run();
        }
    }
}
