/*
 * Shows the saved console profiles as a list. loadProfiles fills the sorted array and the index of
 * the current profile, and ProfileAdapter binds each row from them. Each row's view gets select,
 * long-press, context-menu and settings listeners that share its holder, so they can read the row
 * it was last bound to. Deleting through the context menu reloads the array and redraws every row,
 * since positions and the current mark may move.
 */
package com.taldelin.android;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelin.android.sideload.R;

import java.util.Arrays;

/**
 * Lists the console profiles in natural name order, with a radio mark on the current one.
 */
public class ProfilesActivity extends AppCompatActivity
{
    /**
     * The sorted array the adapter reads directly; it is replaced on every reload.
     */
    XboxProfile[] profiles;
    /**
     * Row of the current profile, -1 when there is none.
     */
    int selectedIndex;
    private ProfileAdapter adapter;

    private void loadProfiles() {
        this.profiles = XboxProfile.getProfiles();
        Arrays.sort(this.profiles, new ProfileNameComparator(this));
        final XboxProfile current = XboxProfile.getCurrentProfile();
        // Reset first so that a current profile missing from the list leaves no mark; the loop has
        // no break, so of two equal entries the later row wins.
        this.selectedIndex = -1;
        for (int i = 0; i < this.profiles.length; i++) {
            if (this.profiles[i].equals(current)) {
                this.selectedIndex = i;
            }
        }
    }

    /**
     * The delete entry acts on the row ProfileLongClickListener recorded.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu item id is the string resource id, as added in
        // ProfileViewHolder.onCreateContextMenu.
        if (item.getItemId() == R.string.profile_delete) {
            XboxProfile.deleteProfile(this.profiles[this.adapter.selectedPosition]);
            this.loadProfiles();
            // A full refresh, because removing one row shifts every later position and may move
            // the current mark.
            this.adapter.notifyDataSetChanged();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_profiles);
        this.setSupportActionBar((Toolbar)this.findViewById(R.id.activityToolbar));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Profiles must load before the adapter is set, because getItemCount reads the array.
        this.loadProfiles();
        this.adapter = new ProfileAdapter(this);
        final RecyclerView recyclerView = (RecyclerView)this.findViewById(R.id.profiles_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(this.adapter);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Up in the toolbar acts as Back.
        if (menuItem.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    static class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder>
    {
        final ProfilesActivity activity;
        /**
         * The last long-pressed row, for the context menu.
         */
        int selectedPosition;

        ProfileAdapter(final ProfilesActivity activity) {
            this.activity = activity;
        }

        /**
         * Rebinds only the given row through onBindViewHolder.
         */
        void refreshRow(final int position) {
            this.notifyItemChanged(position);
        }

        @Override
        public int getItemCount() {
            return this.activity.profiles.length;
        }

        @Override
        public ProfileViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(this.activity).inflate(R.layout.profile_row, parent, false);
            final ProfileViewHolder holder = new ProfileViewHolder(view);
            // Listeners are attached once per view and find their row through the shared holder
            // rather than a captured position, because views are reused for other rows.
            view.setOnClickListener(new ProfileSelectListener(holder, this));
            view.setOnLongClickListener(new ProfileLongClickListener(this, holder));
            view.setOnCreateContextMenuListener(holder);
            holder.settingsButton.setOnClickListener(new ProfileConfigClickListener(holder, this));
            return holder;
        }

        @Override
        public void onBindViewHolder(final ProfileViewHolder holder, final int position) {
            final XboxProfile profile = this.activity.profiles[position];
            // Recorded on each bind because a recycled holder moves between rows.
            holder.position = position;
            holder.nameView.setText(profile.getProfileName());
            holder.consoleView.setText(profile.getXboxName());
            // Only the row equal to selectedIndex is checked; with -1 no row is.
            holder.checkedView.setChecked(position == this.activity.selectedIndex);
        }

        static class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener
        {
            /**
             * The row this holder was last bound to.
             */
            int position;
            final TextView nameView;
            final TextView consoleView;
            final RadioButton checkedView;
            final ImageButton settingsButton;

            ProfileViewHolder(final View itemView) {
                super(itemView);
                this.nameView = (TextView)itemView.findViewById(R.id.profile_row_name);
                this.consoleView = (TextView)itemView.findViewById(R.id.profile_row_console);
                this.checkedView = (RadioButton)itemView.findViewById(R.id.profile_row_checked);
                this.settingsButton = (ImageButton)itemView.findViewById(R.id.profile_row_settings);
            }

            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
                // Group 0 and order 0; the string id serves as both the item id and the title.
                menu.add(0, R.string.profile_delete, 0, R.string.profile_delete);
            }
        }
    }
}
