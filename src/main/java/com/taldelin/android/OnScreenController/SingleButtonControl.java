/*
 * A single on-screen button that presses and releases one key code through the input manager while
 * touched, swapping between idle and active images. The shared InputState adds hold. After hold is
 * turned on, the next button touched consumes the pending flag and stays pressed, registering a
 * callback that releases it when hold is turned off. Touching a held button again releases it and
 * turns the shared hold off, which calls every registered callback.
 */
package com.taldelin.android.OnScreenController;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.taldelin.android.XboxInputManager;

public class SingleButtonControl extends OscControl implements View.OnTouchListener {
    /**
     * Tracks what has been sent to the input manager, so presses and releases are not repeated.
     */
    protected boolean pressed;
    protected final OscButtonImage imageView;
    private final int keyCode;

    /** callback notifying the class if it should release the buttons */
    private final InputState.Releasable holdCallback = () -> {
        if(held) {
            setHeld(false);
        }
    };

    public SingleButtonControl(Context context, int imageRes, int activeImageRes, int keyCode) {
        this.context = context;
        this.imageRes = imageRes;
        this.activeImageRes = activeImageRes;
        this.keyCode = keyCode;

        imageView = new OscButtonImage(context);
        // The image view is the control's view, so the base class methods move, scale and hit-test
        // it.
        view = imageView;
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        imageView.setImageResource(imageRes);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        // Touches arrive only through this listener, since OscButtonImage's own onTouchEvent
        // returns false.
        imageView.setOnTouchListener(this);
        imageView.setClickable(true);
    }

    /** hold or release this button and follow the shared hold state */
    private void setHeld(boolean held) {
        // Holding presses the button and registers the callback that InputState calls when hold is
        // turned off.
        if (held) {
            this.held = true;
            setPressedState(true);
            inputState.addListener(holdCallback);
        } else {
            this.held = false;
            setPressedState(false);
            inputState.removeListener(holdCallback);
        }
    }

    @Override
    protected boolean handleTouch(MotionEvent e) {
        // Without an InputState the hold logic is skipped and the button behaves as a plain press.
        if(inputState != null) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                /* hold this button if hold mode was just turned on */
                if (inputState.consumePending()) {
                    setHeld(true);
                } else if(held){
                    /* toggle held off */
                    setHeld(false);

                    /* also turn off the shared hold state */
                    inputState.setHeld(false);
                    return true;
                }
            }
        }

        // A held button ignores all other events, so lifting the finger does not release it.
        if(held) {
            return true;
        }

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressedState(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressedState(false);
                break;
            case MotionEvent.ACTION_MOVE:
                // Sliding off the button releases it and sliding back presses it again, tested in
                // view-relative coordinates.
                setPressedState(hitTestEvent(e));
                break;
        }
        return true;
    }

    /** set the pressed state of this button on screen and in the remote state */
    protected void setPressedState(boolean pressed) {
        // Repeated calls with the same state send nothing.
        if(pressed == this.pressed) {
            return;
        }

        this.pressed = pressed;

        if (this.pressed) {
            XboxInputManager.getInstance().pressButtons(keyCode);
            imageView.setImageResource(activeImageRes);
        } else {
            XboxInputManager.getInstance().releaseButtons(keyCode);
            imageView.setImageResource(imageRes);
        }
    }


    /**
     * Image view for the button's artwork; its onDraw only calls the superclass.
     */
    public class OscButtonImage extends AppCompatImageView {
        Paint paint = new Paint();

        public OscButtonImage(Context context) {
            super(context);
        }


        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }

        /**
         * Returning false keeps this view from consuming touches itself; the control's listener
         * handles them.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }
    }
}
