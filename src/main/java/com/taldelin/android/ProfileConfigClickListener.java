/*
 * Opens the profile configuration screen for the profile shown in one list row. The view holder's
 * position picks the profile from the activity's array, and that profile's UUID travels to the new
 * screen as an intent extra.
 */
package com.taldelin.android;

import android.content.Intent;
import android.view.View;

class ProfileConfigClickListener implements View.OnClickListener {
    final ProfilesActivity.ProfileAdapter.ProfileViewHolder viewHolder;
    final ProfilesActivity.ProfileAdapter adapter;

    ProfileConfigClickListener(ProfilesActivity.ProfileAdapter.ProfileViewHolder viewHolder, ProfilesActivity.ProfileAdapter adapter) {
        this.viewHolder = viewHolder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this.adapter.activity.getApplication(), ProfileConfigActivity.class);
        // The holder's position is an index into the activity's profiles array, so it must still
        // be in range when the click arrives.
        intent.putExtra("com.taldelin.android.param.profile_uuid", adapter.activity.profiles[viewHolder.position].getUuid());
        adapter.activity.startActivity(intent);
    }
}
