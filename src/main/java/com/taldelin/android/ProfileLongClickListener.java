/*
 * Records which list row was long-pressed by storing the holder's current position in the
 * adapter's selectedPosition, where other adapter code can read it.
 */
package com.taldelin.android;

import android.view.View;

class ProfileLongClickListener implements View.OnLongClickListener {
    final ProfilesActivity.ProfileAdapter adapter;
    final ProfilesActivity.ProfileAdapter.ProfileViewHolder viewHolder;

    ProfileLongClickListener(ProfilesActivity.ProfileAdapter adapter, ProfilesActivity.ProfileAdapter.ProfileViewHolder viewHolder) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
    }

    @Override
    public boolean onLongClick(View v) {
        adapter.selectedPosition = viewHolder.getPosition();
        // Returning false leaves the long press unconsumed, so the view's default long-press
        // handling still runs after the position is stored.
        return false;
    }
}
