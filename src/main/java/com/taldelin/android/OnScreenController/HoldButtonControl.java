package com.taldelin.android.OnScreenController;

import android.content.Context;
import android.view.MotionEvent;

/**
 * A os controller button that toggles holding of the other buttons when pressed
 */
public class HoldButtonControl extends SingleButtonControl {
    /**
     * Runs when shared hold turns off, putting this button's image back to idle.
     */
    final InputState.Releasable releaseCallback = () -> {
        setPressedState(false);
    };

    public HoldButtonControl(Context context, int imageRes, int activeImageRes) {
        // The key code is never sent, because setPressedState is overridden without input manager
        // calls.
        super(context, imageRes, activeImageRes, -1);
    }

    @Override
    protected boolean handleTouch(MotionEvent e) {
        if(e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each down toggles the button and shared hold follows it. Up and move events are
            // ignored.
            setPressedState(!pressed);
            inputState.setHeld(pressed);
        }
        return true;
    }

    /** set the pressed state of this button on screen and follow release events */
    @Override
    protected void setPressedState(boolean pressed) {
        // With no input state set, the pressed state never changes.
        if(pressed == this.pressed || inputState == null) {
            return;
        }

        this.pressed = pressed;

        if (this.pressed) {
            imageView.setImageResource(activeImageRes);

            /* subscribe to hold/release events from other buttons */
            inputState.addListener(releaseCallback);
        } else {
            imageView.setImageResource(imageRes);
            inputState.removeListener(releaseCallback);
        }
    }
}
