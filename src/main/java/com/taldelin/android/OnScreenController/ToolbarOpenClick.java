/*
 * Click handler for the overlay's toggle button, which opens the owner's toolbar; nothing happens
 * if it is already shown.
 */
package com.taldelin.android.OnScreenController;

import android.view.View;

class ToolbarOpenClick implements View.OnClickListener {
    final OnScreenControllerView owner;

    ToolbarOpenClick(OnScreenControllerView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.setToolbarVisible(true);
    }
}
