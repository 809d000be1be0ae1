/*
 * Moves the profile selection to the clicked row and makes that row's profile the current one. The
 * activity's selectedIndex is the shared state: it names the highlighted row and indexes the
 * profiles array.
 */
package com.taldelin.android;

import android.view.View;

class ProfileSelectListener implements View.OnClickListener {
    final ProfilesActivity.ProfileAdapter.ProfileViewHolder viewHolder;
    final ProfilesActivity.ProfileAdapter adapter;

    ProfileSelectListener(ProfilesActivity.ProfileAdapter.ProfileViewHolder viewHolder, ProfilesActivity.ProfileAdapter adapter) {
        this.viewHolder = viewHolder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        int newIndex = viewHolder.getPosition();
        // The old row is refreshed before selectedIndex changes and the new row after it, so the
        // previous row loses its highlight and the new row gains it.
        adapter.refreshRow(adapter.activity.selectedIndex);
        adapter.activity.selectedIndex = newIndex;
        adapter.refreshRow(adapter.activity.selectedIndex);
        // The profile is looked up only after selectedIndex is updated, so it always matches the
        // row that was clicked.
        XboxProfile.setCurrentProfile(adapter.activity.profiles[adapter.activity.selectedIndex]);
    }
}
