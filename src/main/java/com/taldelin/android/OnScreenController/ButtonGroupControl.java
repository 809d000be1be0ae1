/*
 * Builds a four-way button cluster as one control. A ConstraintLayout is sized from the idle
 * drawable's intrinsic size times a scale factor. It holds four SingleButtonControls, created in
 * the enum order TOP, RIGHT, BOTTOM, LEFT, each rotated 90 degrees more than the one before and
 * pinned to the matching edge of the container. Key codes come from a ButtonMask keyed by the same
 * enum, and setInputState hands the shared hold state to every child so each direction can be held
 * on its own.
 */
package com.taldelin.android.OnScreenController;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.taldelin.android.sideload.R;

import java.util.EnumMap;
import java.util.Map;

public class ButtonGroupControl extends OscControl implements View.OnTouchListener {
    /**
     * EnumMap iterates in declaration order, so later loops over this map visit TOP, RIGHT,
     * BOTTOM, LEFT.
     */
    private Map<DpadDirection, SingleButtonControl> elements = new EnumMap<>(DpadDirection.class);
    private final ConstraintLayout container;

    private enum DpadDirection {
        TOP, RIGHT, BOTTOM, LEFT
    }

    public ButtonGroupControl(Context context, int imageRes, int activeImageRes, ButtonMask keyCodes) {
        this.context = context;
        this.imageRes = imageRes;
        this.activeImageRes = activeImageRes;

        container = new ConstraintLayout(context);
        /* set control size */
        Drawable buttonDraw = context.getResources().getDrawable(this.imageRes);
        // Example: a 100x100 intrinsic image gives a 250x250 container for the dpad image and
        // 285x285 for any other image, after Math.round.
        float scale = 2.5f; // dpad has different size
        if(imageRes != R.drawable.osc_dpad) {
            scale = 2.85f;
        }
        int cWidth = Math.round(buttonDraw.getIntrinsicWidth() * scale);
        int cHeight = Math.round(buttonDraw.getIntrinsicHeight() * scale);
        container.setLayoutParams(new ConstraintLayout.LayoutParams(cWidth, cHeight));

        /* init 4 buttons in each direction */
        int rotation = 0;
        // Rotations come out as 0, 90, 180 and 270, so one image drawn for the top position serves
        // all four buttons.
        for (DpadDirection dir : DpadDirection.values()) {
            // The Integer is unboxed here, and ButtonMask's constructor fills all four directions,
            // so each lookup finds a value.
            SingleButtonControl button = new SingleButtonControl(context, this.imageRes, this.activeImageRes, keyCodes.buttons.get(dir));
            // ConstraintSet refers to children by id, so each button needs its own generated id
            // before the constraints below are built.
            button.getView().setId(androidx.core.view.ViewCompat.generateViewId());
            button.rotate(rotation);
            elements.put(dir, button);
            container.addView(button.getView());
            rotation += 90;
        }

        /* create constraint for the views we just added */
        ConstraintSet set = new ConstraintSet();
        // Copies the constraints of the children just added, so the set starts from the
        // container's current state before edges are added.
        set.clone(container);
        // Id 0 is ConstraintSet.PARENT_ID, so this centres the top button across the container and
        // pins its top edge to the container's top. The other three pairs follow the same pattern
        // for their own edges.
        set.centerHorizontally(elements.get(DpadDirection.TOP).getView().getId(), 0);
        set.connect(elements.get(DpadDirection.TOP).getView().getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP);

        set.centerHorizontally(elements.get(DpadDirection.BOTTOM).getView().getId(), 0);
        set.connect(elements.get(DpadDirection.BOTTOM).getView().getId(), ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM);

        set.centerVertically(elements.get(DpadDirection.LEFT).getView().getId(), 0);
        set.connect(elements.get(DpadDirection.LEFT).getView().getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT);

        set.centerVertically(elements.get(DpadDirection.RIGHT).getView().getId(), 0);
        set.connect(elements.get(DpadDirection.RIGHT).getView().getId(), ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT);
        // Nothing reaches the layout until applyTo writes the set back into the container.
        set.applyTo(container);

        // Assigned last; the inherited OscControl methods such as placeAt and setScale work on
        // this view.
        view = container;
    }


    /**
     * Key codes of the four buttons of a group
     */
    public static class ButtonMask {
        /**
         * Package-private, so it is read directly by the constructor above.
         */
        Map<DpadDirection, Integer> buttons = new EnumMap<>(DpadDirection.class);

        /**
         * The parameters come in the order up, down, left, right, which is not the order the enum
         * declares.
         */
        ButtonMask(int up, int down, int left, int right) {
            buttons.put(DpadDirection.TOP, up);
            buttons.put(DpadDirection.BOTTOM, down);
            buttons.put(DpadDirection.LEFT, left);
            buttons.put(DpadDirection.RIGHT, right);
        }
    }

    @Override
    public void setInputState(InputState inputState) {
        // Each child needs the state itself, because each child handles its own touches and hold
        // callbacks.
        for(SingleButtonControl button : elements.values()) {
            button.setInputState(inputState);
        }
        this.inputState = inputState;
    }
}
