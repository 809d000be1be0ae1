package com.taldelin.android;

/**
 * Carries four texts so the registration call can run off the thread that created it.
 */
class RegisterRunnable implements Runnable {

    final String secondText;
    final String thirdText;
    final String fourthText;
    final String firstText;

    final RegisterActivity activity;
    RegisterRunnable(RegisterActivity activity, String firstText, String secondText, String thirdText, String fourthText) {
        this.activity = activity;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.fourthText = fourthText;
    }

    @Override
    public void run() {
        // Passes the texts in first-to-fourth order, whatever order the fields are declared in.
        this.activity.registerWithXbox(firstText, secondText, thirdText, fourthText);
    }
}
