/*
 * Splash screen kept up for at least three seconds, then it opens the first-run or the home
 * screen. onCreate sizes a centred band with two guidelines, records the start time and starts a
 * StartupRunnable thread, which sleeps out the remaining delay and starts the next activity.
 * Coming back to this screen after a pause finishes it instead.
 */
package com.taldelin.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityOptionsCompat;

import com.taldelin.android.sideload.R;

public class TaldeLinStartup extends AppCompatActivity
{
    /**
     * Static, so every instance shares it; onCreate clears it and onPause sets it.
     */
    private static boolean paused;
    private long startTimeMillis;

    void setGuidelinePercent(final Guideline guideline, final float percent) {
        // The changed params are set back on the guideline so the new percent takes effect.
        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)guideline.getLayoutParams();
        layoutParams.guidePercent = percent;
        guideline.setLayoutParams(layoutParams);
    }

    boolean canProceed() {
        return true;
    }

    boolean openNextScreen() {
        // Keep the splash screen up for at least three seconds
        try {
            // Example: started at T and reaching here at T+1200, it sleeps 1800 ms; at T+3500 the
            // result is negative and there is no sleep. An interrupted sleep just moves on.
            final long remainingMillis = this.startTimeMillis + 3000L - System.currentTimeMillis();
            if (remainingMillis > 0L) {
                Thread.sleep(remainingMillis);
            }
        }
        catch (Exception ex2) {}
        final Bundle options = ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
        // Bit 0x1 of the persisted flags clear opens FirstRunActivity; set, it opens HomeActivity.
        this.startActivity((AppPreferences.getPersistFlags(this) & 0x1) == 0x0
                ? new Intent(this.getApplicationContext(), FirstRunActivity.class)
                : new Intent(this, HomeActivity.class), options);
        return true;
    }

    /**
     * Back does nothing while the splash shows.
     */
    public void onBackPressed() {
    }

    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_startup);
        final Guideline leftGuideline = (Guideline)this.findViewById(R.id.home_guide_left);
        final Guideline rightGuideline = (Guideline)this.findViewById(R.id.home_guide_right);
        float rightPercent;
        // The guidelines frame a centred band: 35–65% in landscape, 30–70% on large screens,
        // 20–80% otherwise.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setGuidelinePercent(leftGuideline, 0.35f);
            rightPercent = 0.65f;
        }
        else if (UiUtils.isLargeScreen(this)) {
            this.setGuidelinePercent(leftGuideline, 0.3f);
            rightPercent = 0.7f;
        }
        else {
            this.setGuidelinePercent(leftGuideline, 0.2f);
            rightPercent = 0.8f;
        }
        this.setGuidelinePercent(rightGuideline, rightPercent);
        // Recorded before the thread starts, because openNextScreen reads it to work out the
        // delay.
        this.startTimeMillis = System.currentTimeMillis();
        new Thread(new StartupRunnable(this)).start();
        TaldeLinStartup.paused = false;
    }

    protected void onPause() {
        TaldeLinStartup.paused = true;
        super.onPause();
    }

    protected void onResume() {
        // Resumed after a pause, the splash finishes, so back from the next screen does not land
        // here.
        if (TaldeLinStartup.paused) {
            this.canProceed();
            this.finish();
        }
        super.onResume();
    }
}
