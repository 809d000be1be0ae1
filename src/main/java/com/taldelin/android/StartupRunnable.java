/*
 * Runs the splash screen's openNextScreen, which may sleep, on whatever thread starts it.
 */
package com.taldelin.android;

class StartupRunnable implements Runnable {
    final TaldeLinStartup startup;
    StartupRunnable(TaldeLinStartup startup){this.startup=startup;}

    @Override
    public void run() {
        startup.openNextScreen();
    }
}
