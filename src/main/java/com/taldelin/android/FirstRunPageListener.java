/*
 * Watches the first-run pager. On reaching the page past the last text, it records that the
 * walkthrough was seen and replaces itself with the home screen.
 */
package com.taldelin.android;

import android.content.Context;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

/**
 * Reaching the extra last page of the walkthrough sets bit 0x1 of the persisted flags, which
 * TaldeLinStartup reads, and moves on to the home screen.
 */
class FirstRunPageListener implements ViewPager.OnPageChangeListener {
    final Context context;
    final FirstRunActivity activity;

    FirstRunPageListener(Context context, FirstRunActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The last page is the empty one after the texts.
        if (position == FirstRunActivity.textIds.length) {
            // The OR keeps the other flag bits, so stored flags of 0x2 become 0x3.
            AppPreferences.setPersistFlags(context, AppPreferences.getPersistFlags(context) | 0x1);
            activity.startActivity(new Intent(context, HomeActivity.class));
            // Finishing removes the walkthrough from the back stack, so Back on the home screen
            // does not return to it.
            activity.finish();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
