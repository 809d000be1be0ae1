/*
 * Handles long presses on the configuration screen. A drag still in progress is stopped first and
 * its last undo entry discarded. The controls at the press point are then selected, and a popup
 * menu opens anchored to the first of them.
 */
package com.taldelin.android.OnScreenController;

import android.view.GestureDetector;
import android.view.MotionEvent;

class ConfigLongPressListener extends GestureDetector.SimpleOnGestureListener {
    final OscConfigActivity activity;

    ConfigLongPressListener(OscConfigActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        /* stop dragging */
        if(activity.dragging) {
            activity.dragging = false;
            // Ending the drag here also drops the most recent undo-stack entry.
            activity.undoStack.discardLast();
        }

        /* lookup element under cursor */
        activity.selectControlsAt(e, 30);
        // When no control was found at the press point, the method returns without showing a menu.
        if (activity.selectedControls.isEmpty()) {
            return;
        }

        /* show popup menu */
        activity.showPopupMenu(activity.selectedControls.get(0).getView());
    }
}
