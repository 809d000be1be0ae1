/*
 * Wraps a login error code in a connect result and shows it through the login task's home
 * activity; XboxLoginTask posts it to the UI thread.
 */
package com.taldelin.android;

class ReportConnectErrorTask implements Runnable {
    final XboxLoginTask task;
    final int errorCode;

    ReportConnectErrorTask(XboxLoginTask task, int errorCode) {
        this.task = task;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        task.homeActivity.showConnectResult(new XboxNativeBridge.XboxConnectResult(1, errorCode, 0, null));
    }
}
