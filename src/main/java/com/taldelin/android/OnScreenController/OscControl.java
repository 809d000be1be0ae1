/*
 * Base class for the on-screen controls. It keeps the control's view and its centre position x, y
 * in screen pixels. It also keeps a user scale, clamped to 0.5 to 2 and applied to the view times
 * 0.35, along with alpha, a type code and the shared InputState. placeAt stores the centre and
 * posts the screen clamping and view positioning until after layout, when view sizes are known.
 * Touches go through onTouch, which restarts the auto-hide timer, hit-tests only down events and
 * passes everything to handleTouch for subclasses to override.
 */
package com.taldelin.android.OnScreenController;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.taldelin.android.UiUtils;

import java.util.Observable;
import java.util.Observer;

public class OscControl implements Observer {

    /**
     * Optional fixed hit area in the view's unscaled coordinates; when null, a circle test is used
     * instead.
     */
    protected RectF bounds = null;
    protected float x, y;
    protected int type;
    protected float scale;
    protected float alpha;
    private boolean active;
    protected Context context;
    protected InputState inputState;
    protected View view;
    protected int imageRes;
    protected int activeImageRes;
    protected boolean held = false;

    /** cached half width and height used by the circle hit test */
    private double halfWidth = -1, halfHeight = -1;

    public Point getSize() {
        // Returns the unscaled intrinsic size of the idle image, not the size shown on screen.
        Drawable button = context.getResources().getDrawable(imageRes);
        return new Point(button.getIntrinsicWidth(), button.getIntrinsicHeight());
    }

    public void setScale(float scale) {
        // Example: 3 clamps to 2 and 0.2 to 0.5. The view then scales by 0.35 times that, so scale
        // 1 shows at 0.35. Because the scaled size changed, placing again re-clamps the control to
        // the screen.
        this.scale = Math.min(Math.max(scale, 0.5f), 2);

        view.setScaleX(this.scale * 0.35f);
        view.setScaleY(this.scale * 0.35f);
        placeAt(x, y);
    }
    public float getScale() {
        return scale;
    }

    public void placeAt(float x, float y) {
        this.x = x;
        this.y = y;
        // Posting runs the clamp after any pending layout, so getWidth is no longer zero. x and y
        // are stored at once but may change when this runs.
        view.post(() -> {
            Point maxSize = UiUtils.getRealScreenSize(context);
            float hW = getScaledWidth() / 2;
            float hH = getScaledHeight() / 2;

            // Keeps the scaled control on screen. Example: screen 1920 wide, scaled width 100, so
            // hW is 50; x 10 becomes 50 and x 1900 becomes 1870.
            if(this.x - hW < 0) {
                this.x = hW;
            } else if(this.x + hW > maxSize.x) {
                this.x = maxSize.x - hW;
            }

            if(this.y - hH < 0) {
                this.y = hH;
            } else if(this.y + hH > maxSize.y) {
                this.y = maxSize.y - hH;
            }

            // setX places the unscaled view's left edge. Scaling pivots on the view centre by
            // default, so subtracting half the unscaled width puts the visible centre at x.
            float translatedX = this.x - (view.getWidth() / 2.0f);
            float translatedY = this.y - (view.getHeight() / 2.0f);

            view.setX(translatedX);
            view.setY(translatedY);
        });
    }

    /** move the control by the given offset */
    public void moveBy(float dx, float dy) {
        // Adds to the stored centre, which may be the requested value if the posted clamp has not
        // run yet.
        placeAt(x + dx, y + dy);
    }

    public void rotate(int angle) {
        view.setRotation(angle);
    }

    public View getView() {
        return view;
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    /** hit test an event using coordinates relative to the layout given */
    protected boolean hitTest(MotionEvent event, boolean mapToLayout) {
        // By default the event coordinates are taken as already relative to this view.
        PointF e = new PointF(event.getX(), event.getY());
        RectF bounds = this.bounds;
        float width = view.getWidth();
        float height = view.getHeight();

        // In layout mode, the view's on-screen location is taken from the raw event position, and
        // the size and any fixed bounds are scaled by scale times 0.35.
        if(mapToLayout) {
            /* get the coordinates of this view on the screen */
            int positions[] = new int[2];
            view.getLocationOnScreen(positions);

            /* now translate the event to the layout */
            e.x = event.getRawX() - positions[0];
            e.y = event.getRawY() - positions[1];

            /* use the scaled size */
            width = getScaledWidth();
            height = getScaledHeight();

            /* translate fixed bounds */
            if(bounds != null) {
                float s = scale * 0.35f;
                bounds = new RectF(this.bounds.left * s, this.bounds.top * s, this.bounds.right * s, this.bounds.bottom * s);
            }
        }

        /* check against fixed bounds if set */
        if (this.bounds != null) {
            return bounds.contains(e.x, e.y);
        }

        /* calculate the centre of this control if not given explicitly with setBounds */
        if(halfWidth <= 0 || halfHeight <= 0) {
            halfWidth = width / 2;
            halfHeight = height / 2;
        }

        /* use simple circle hit test */
        double dist = Math.sqrt(Math.pow(halfWidth - e.x, 2) + Math.pow(halfHeight - e.y, 2));
        return dist < halfWidth;
    }

    public float getAlpha() {
        return alpha;
    }

    /**
     * The stored value is what getAlpha returns and what the config seek bar sets.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
        view.setAlpha(alpha);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The stored float centre is truncated toward zero.
     */
    public int getX() {
        return (int) x;
    }

    public int getY() {
        return (int) y;
    }

    /**
     * The on-screen width: layout width times the user scale times 0.35.
     */
    public float getScaledWidth() {
        return view.getWidth() * scale * 0.35f;
    }

    public float getScaledHeight() {
        return view.getHeight() * scale * 0.35f;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Uses view-relative coordinates; subclasses can override this to change how touches are
     * tested.
     */
    protected boolean hitTestEvent(MotionEvent event) {
        return hitTest(event, false);
    }

    /** handles a touch event that hit this control */
    protected boolean handleTouch(MotionEvent e) {
        return false;
    }

    /**
     * Only ACTION_DOWN is hit-tested. Once a down lands on the control, later moves and ups reach
     * handleTouch even outside it.
     */
    public boolean onTouch(View v, MotionEvent e) {
        ToolbarAutoHide.getInstance().onTouched();
        if(e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if(!hitTestEvent(e)) {
                return false;
            }
        }

        return handleTouch(e);
    }

    /**
     * The id of the control is its type code.
     */
    public int getControlId() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Observer callback with an empty body.
     */
    @Override
    public void update(Observable o, Object arg) {
    }

    /**
     * Subclasses that contain other controls override this to pass the state on.
     */
    public void setInputState(InputState inputState) {
        this.inputState = inputState;
    }
}
