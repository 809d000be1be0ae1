/*
 * Stores which list row received a long click by writing the row holder's adapter position into
 * the adapter's selectedPosition field.
 */
package com.taldelin.android.OnScreenController;

import android.view.View;

class ConfigLongClickListener implements View.OnLongClickListener {
    final OscSettingsActivity.ProfileAdapter owner;
    final OscSettingsActivity.ProfileAdapter.ProfileViewHolder item;

    ConfigLongClickListener(OscSettingsActivity.ProfileAdapter owner, OscSettingsActivity.ProfileAdapter.ProfileViewHolder item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public boolean onLongClick(View view) {
        // update selected position of adapter
        owner.selectedPosition = item.getAdapterPosition();
        // Returning false leaves the long click unconsumed, so further long-click handling on the
        // row still runs.
        return false;
    }
}
