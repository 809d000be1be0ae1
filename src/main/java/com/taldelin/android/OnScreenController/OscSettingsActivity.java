/*
 * A screen for managing on-screen controller profiles. A RecyclerView lists the profile names from
 * ProfileViewModel and marks the current one, and each row can be activated, edited, renamed or
 * deleted; the app bar adds new profiles. LiveData observers push name lists and the current
 * profile into ProfileAdapter, which redraws every row on each change. A long press stores the
 * row's position in selectedPosition before the context menu opens, and onContextItemSelected acts
 * on that stored position.
 */
package com.taldelin.android.OnScreenController;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelin.android.OnScreenController.model.OscProfileEntity;
import com.taldelin.android.OnScreenController.model.ProfileViewModel;
import com.taldelin.android.UiUtils;
import com.taldelin.android.sideload.R;

import java.util.List;

public class OscSettingsActivity extends AppCompatActivity {
    private RecyclerView profilesView;
    private ProfileAdapter profileAdapter;
    private ProfileViewModel profileViewModel;

    /**
     * Shows a text field prefilled with initialName. On OK, a name for which profileExists is true
     * only produces an alert; any other name goes to the callback. Cancel closes the dialog
     * without calling it.
     */
    private void showNameDialog(int buttonLabel, int hintMessage, @NonNull NameCallback callback, String initialName) {
        View newProfileRootView = getLayoutInflater().inflate(R.layout.dialog_rename, null, false);
        EditText addNewProfileView = newProfileRootView.findViewById(R.id.editText);
        addNewProfileView.setText(initialName);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(newProfileRootView);
        builder.setTitle(buttonLabel);
        builder.setMessage(hintMessage);
        // The dialog closes on OK in both branches, so a rejected name has to be entered again in
        // a new dialog.
        builder.setPositiveButton(R.string.generic_ok, (dialogInterface, i) -> {
            String name = addNewProfileView.getText().toString();
            if (profileViewModel.profileExists(name))
            {
                UiUtils.showAlertDialog(OscSettingsActivity.this, null, getString(R.string.profile_rename_exists), null, null);
            }
            else
            {
                callback.onNameEntered(name);
            }
        });
        builder.setNegativeButton(R.string.generic_cancel, (dialog, which) -> dialog.cancel());
        builder.create().show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Set by the row's long-click listener, which runs before the context menu is shown for
        // that same press.
        int selectedProfilePosition = profileAdapter.selectedPosition;
        switch (item.getItemId()) {
            case R.string.profile_rename:
                // Copied into a local because selectedProfilePosition is decremented further down,
                // which stops the lambda from capturing it directly.
                int position = selectedProfilePosition;
                showNameDialog(R.string.profile_rename, R.string.profile_rename_info, (name) -> {
                    // Runs after OK: the profile is looked up by the name at the stored position,
                    // renamed and saved.
                    OscProfileEntity profile = profileViewModel.getProfile(profileAdapter.getProfile(position));
                    profile.name = name;
                    profileViewModel.saveProfile(profile);
                }, profileAdapter.getProfile(selectedProfilePosition));
                break;
            case R.string.profile_delete:
                String profile = profileAdapter.getProfile(selectedProfilePosition);
                profileViewModel.deleteProfileByName(profile);
                // When the deleted profile was the active one, the profile one row above it is
                // activated; for the first row (position 0) nothing is activated and no alert is
                // shown. Example: deleting the active profile at position 3 activates position 2.
                if (profileAdapter.getSelectedProfile().equals(profile)) {
                    if ((--selectedProfilePosition) >= 0) {
                        profileViewModel.activateProfile(profileAdapter.getProfile(selectedProfilePosition));
                        UiUtils.showAlertDialog(this, null, getString(R.string.profile_removed), null, null);
                    }
                } else {
                    UiUtils.showAlertDialog(this, null, getString(R.string.profile_removed), null, null);
                }
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_osc_settings);
        setSupportActionBar(findViewById(R.id.activityToolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Created before the observers are registered, because their callbacks write into the
        // adapter.
        profileAdapter = new ProfileAdapter(this);
        profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        profileViewModel.getProfileNames().observe(this, profilesNames -> profileAdapter.setProfiles(profilesNames));
        profileViewModel.getCurrentProfile().observe(this, profile -> {
            if (profile != null) profileAdapter.setSelectedProfile(profile.name);
        });

        profilesView = findViewById(R.id.osc_profiles_recycler_view);
        registerForContextMenu(profilesView);
        profilesView.setLayoutManager(new LinearLayoutManager(this));
        profilesView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        profilesView.setAdapter(profileAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profile_app_bar, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_add_profile) {
            showNameDialog(R.string.add_new_profle, R.string.add_new_profile_hint, (name) -> profileViewModel.createProfile(name), "");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private interface NameCallback {
        void onNameEntered(String name);
    }

    /**
     * Holds the list of profile names and the active profile's name; both setters redraw every
     * row.
     */
    public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {
        private final Activity activity;
        private List<String> profiles;
        private String selectedProfile;
        /**
         * The row last long-pressed, read by onContextItemSelected.
         */
        public int selectedPosition;

        public ProfileAdapter(Activity act) {
            activity = act;
        }

        @Override
        public int getItemCount() {
            // Profiles are null until the first LiveData value arrives, which shows an empty list.
            return profiles == null ? 0 : profiles.size();
        }

        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.osc_profile_row, parent, false);
            return new ProfileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int position) {
            if (profiles != null) {
                String profile = profiles.get(position);
                holder.nameView.setText(profile);
                // The radio is checked only on the row whose name equals selectedProfile; while
                // that is null, the radio is left as it is.
                if (selectedProfile != null) {
                    holder.checkedView.setChecked(profile.equals(selectedProfile));
                }
            }
            holder.itemView.setOnLongClickListener( view -> {
                selectedPosition = holder.getAdapterPosition();
                // Returning false lets the long press go on to open the context menu.
                return false;
            });
        }

        public void setSelectedProfile(String profile) {
            selectedProfile = profile;
            notifyDataSetChanged();
        }

        public void setProfiles(List<String> profiles) {
            this.profiles = profiles;
            notifyDataSetChanged();
        }

        public String getProfile(int pos) {
            return profiles.get(pos);
        }

        public String getSelectedProfile() {
            return selectedProfile;
        }

        /**
         * A row click activates that profile. The edit icon opens OscConfigActivity with the
         * profile name as an extra keyed by the key_profile string.
         */
        public class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            private final TextView nameView;
            private final RadioButton checkedView;
            private final ImageView editView;

            public ProfileViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(view -> profileViewModel.activateProfile(profiles.get(getAdapterPosition())));
                nameView = itemView.findViewById(R.id.osc_profile_row_name);
                checkedView = itemView.findViewById(R.id.osc_profile_row_checked);
                editView = itemView.findViewById(R.id.osc_profile_edit);
                editView.setOnClickListener(view -> {
                    Intent intent = new Intent(OscSettingsActivity.this, OscConfigActivity.class);
                    intent.putExtra(getString(R.string.key_profile), profiles.get(getAdapterPosition()));
                    startActivity(intent);
                });
                itemView.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // The profile whose name equals osc_default_profile gets an empty menu, so it
                // cannot be renamed or deleted here.
                if (!profiles.get(getAdapterPosition()).equals(getString(R.string.osc_default_profile))) {
                    // The string resource ids double as menu item ids, and onContextItemSelected
                    // switches on them.
                    menu.add(0, R.string.profile_rename,0, getString(R.string.profile_rename));
                    menu.add(0, R.string.profile_delete,0, getString(R.string.profile_delete));
                }
            }
        }
    }
}
