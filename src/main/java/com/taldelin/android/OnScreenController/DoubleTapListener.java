/*
 * Passes a double tap on an analog stick to setHighlighted(true), pressing that stick's thumb
 * button until its touch handler sees the finger lift.
 */
package com.taldelin.android.OnScreenController;

import android.view.GestureDetector;
import android.view.MotionEvent;

class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
{
    final AnalogStickControl owner;

    DoubleTapListener(AnalogStickControl stickControl) {
        owner = stickControl;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        owner.setHighlighted(true);
        return super.onDoubleTap(e);
    }
}
