/*
 * Maps seek bar progress to the alpha of every control currently selected on the configuration
 * screen. The touch start and stop callbacks do nothing.
 */
package com.taldelin.android.OnScreenController;

import android.widget.SeekBar;

class ConfigSeekListener implements SeekBar.OnSeekBarChangeListener {
    final OscConfigActivity activity;

    ConfigSeekListener(OscConfigActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        /* set alpha for all selected elements */
        for(OscControl item : activity.selectedControls) {
            // Progress is divided by 100, so 40 becomes alpha 0.4. fromUser is not checked, so
            // progress set from code changes alpha too.
            item.setAlpha(progress / 100f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
