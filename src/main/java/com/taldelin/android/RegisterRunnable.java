package com.taldelin.android;

/**
 * Carries the four sign-in values so the registration call can run off the thread that created it.
 */
class RegisterRunnable implements Runnable {

    final String sessionKey;
    final String tokenCreation;
    final String tokenExpiry;
    final String daToken;

    final RegisterActivity activity;
    RegisterRunnable(RegisterActivity activity, String daToken, String sessionKey, String tokenCreation, String tokenExpiry) {
        this.activity = activity;
        this.daToken = daToken;
        this.sessionKey = sessionKey;
        this.tokenCreation = tokenCreation;
        this.tokenExpiry = tokenExpiry;
    }

    @Override
    public void run() {
        // Passes the values in registerWithXbox's order, whatever order the fields are declared in.
        this.activity.registerWithXbox(daToken, sessionKey, tokenCreation, tokenExpiry);
    }
}
