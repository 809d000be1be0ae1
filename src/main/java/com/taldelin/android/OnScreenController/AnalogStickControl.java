/*
 * An on-screen analog stick made of a container holding a ring image and a thumb image. Touch down
 * and move events are turned into an offset from the view's center, clamped to the ring's radius,
 * drawn as the thumb position and sent to XboxInputManager as the left or right stick. Release or
 * cancel recentres the thumb and releases the stick's thumb button. A GestureDetector sees every
 * event, and on a double tap DoubleTapListener calls setHighlighted(true), which presses that
 * button until the finger lifts.
 */
package com.taldelin.android.OnScreenController;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.taldelin.android.XboxInputManager;
import com.taldelin.android.XboxNativeBridge;

public class AnalogStickControl extends OscControl implements View.OnTouchListener {
    private final ImageView thumb;
    private final ImageView ring;
    private final boolean left;
    private final ConstraintLayout container;
    /**
     * Center of the view in local pixels, measured lazily by getTouchOffset on a touch; -1 marks
     * it as not yet measured.
     */
    private float centerX = -1;
    private float centerY = -1;
    /**
     * Whether the thumb button is held and the ring glows; setHighlighted compares against it so
     * repeated calls with the same value do nothing.
     */
    private boolean pressed = false;
    private GestureDetector gestureDetector;

    public AnalogStickControl(@NonNull Context context, int ringResId, int thumbResId, boolean isLeft) {
        this.context = context;
        imageRes = ringResId;
        activeImageRes = thumbResId;
        left = isLeft;
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        container = new ConstraintLayout(context);
        container.setLayoutParams(params);
        ring = new ImageView(context);
        ring.setImageResource(imageRes);
        container.addView(ring);
        thumb = new ImageView(context);
        thumb.setImageResource(activeImageRes);
        container.addView(thumb);

        view = container;
        view.setOnTouchListener(this);
        // The detector is fed every event at the top of handleTouch, so double taps are recognised
        // while normal stick movement keeps working.
        gestureDetector = new GestureDetector(this.context, new DoubleTapListener(this));
    }

    /**
     * Keeps the offset's angle but caps its length at half the view's width, then places the thumb
     * there. Example: width 200 gives radius 100, and an offset of (300, 0) is drawn at (100, 0)
     * and sent as x = 1.0.
     */
    private void moveThumb(int x, int y) {
        final double angle = Math.atan2(y, x);
        final double distance = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        final double radius = view.getWidth() / 2f;
        final double renderDist = distance > radius ? radius : distance;
        Point location = new Point((int) (renderDist * Math.cos(angle)), (int) (renderDist * Math.sin(angle)));
        thumb.setX(location.x);
        thumb.setY(location.y);

        // Deflection normalized to the stick radius, Y inverted so that up is positive; small values are a dead zone.
        float thumbstickX = (float)(location.x / (radius));
        float thumbstickY = -(float)(location.y / radius);
        // Example with radius 100: offset (5, -50) gives x = 0.05, zeroed by the dead zone, and y
        // = 0.5.
        if (Math.abs(thumbstickX) < 0.1) {
            thumbstickX = 0;
        }
        if (Math.abs(thumbstickY) < 0.1) {
            thumbstickY = 0;
        }

        // Also sent for the (0, 0) call on release, which puts the stick back at neutral.
        XboxInputManager.getInstance().setThumbstick(thumbstickX, thumbstickY, left);
    }

    /**
     * Presses or releases this stick's thumb button and shows or clears a translucent radial glow
     * behind the ring. The early return means each press is matched by exactly one release.
     */
    void setHighlighted(boolean highlight) {
        if (pressed == highlight)
            return;

        pressed = highlight;

        int mask = left ? XboxNativeBridge.XBPAD_BUTTON_LEFT_THUMB : XboxNativeBridge.XBPAD_BUTTON_RIGHT_THUMB;
        if (pressed) {
            // Glow sizes follow the ring's current width. For a 200 px ring the stroke is 20 px
            // with colour 0, the gradient radius is 140 px, and the alpha is 128.
            int strokeSize = (int)(ring.getWidth() * 0.1);
            GradientDrawable shape = new GradientDrawable();
            shape.setColors(new int[]{0xffcce2ff, 0});
            shape.setAlpha((int)(.5 * 256));
            shape.setStroke(strokeSize, 0);
            shape.setShape(GradientDrawable.OVAL);
            shape.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            shape.setGradientRadius((int)(ring.getWidth() * 0.7));
            ring.setBackground(shape);

            XboxInputManager.getInstance().pressButtons(mask);

        } else {
            ring.setBackground(null);

            XboxInputManager.getInstance().releaseButtons(mask);
        }
    }

    private Point getTouchOffset(MotionEvent event) {
        // Re-measures while either stored coordinate is below 1, for example when the first touch
        // arrived before layout and the width was still 0.
        if (centerX < 1 || centerY < 1) {
            centerX = view.getWidth() / 2f;
            centerY = view.getHeight() / 2f;
        }

        // getX and getY read the first pointer only, so a second finger does not steer the stick;
        // y grows downward.
        return new Point((int) (event.getX() - centerX), (int) (event.getY() - centerY));
    }

    @Override
    protected boolean handleTouch(MotionEvent event)
    {
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                Point p = getTouchOffset(event);
                moveThumb(p.x, p.y);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                moveThumb(0, 0);
                // Clears any press started by a double tap, so a stick button held that way lasts
                // only until the finger lifts.
                setHighlighted(false);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_UP:
            default:
                break;
        }

        return true;
    }
}
