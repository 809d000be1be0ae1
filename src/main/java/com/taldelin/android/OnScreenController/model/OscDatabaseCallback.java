package com.taldelin.android.OnScreenController.model;

import android.content.Context;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.taldelin.android.OnScreenController.ControlFactory;
import com.taldelin.android.sideload.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * On every open, makes sure the default profile exists and that each profile has a config for
 * every type index from 0 to 13.
 */
final class OscDatabaseCallback extends RoomDatabase.Callback {
    final Context context;

    OscDatabaseCallback(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onOpen(SupportSQLiteDatabase db) {
        super.onOpen(db);

        // Seed the default profile and any missing configs off the calling thread; the seeder's
        // thread ends once that is done
        ExecutorService seeder = Executors.newSingleThreadExecutor();
        seeder.execute(() -> {
            String defaultProfileName = context.getString(R.string.osc_default_profile);
            OscProfileEntity defaultProfile = OscDatabase.instance.getProfileDao().getProfileByName(defaultProfileName);
            // The default profile is found by its string resource value. If that value changes,
            // another profile is created instead of the old one being renamed; it is selected only
            // when it is the first profile, so one profile stays selected.
            if (defaultProfile == null) {
                defaultProfile = new OscProfileEntity();
                defaultProfile.name = defaultProfileName;
                defaultProfile.selected = OscDatabase.instance.getProfileDao().getAllProfiles().isEmpty();
                OscDatabase.instance.getProfileDao().insert(defaultProfile);
            }

            List<OscProfileEntity> allProfiles = OscDatabase.instance.getProfileDao().getAllProfiles();
            for (OscProfileEntity profile : allProfiles) {
                // Every profile gets a config for each of the 14 type indices
                for (int i = 0; i < 14; i++) {
                    OscConfigEntity config = OscDatabase.instance.getConfigDao().getConfig(profile.id, i);
                    // Only missing types are filled in, so existing configs keep their stored
                    // positions and settings.
                    if (config == null) {
                        config = ControlFactory.createLayout(context, i);
                        // createLayout can return null for an index, and that type is then left
                        // without a config.
                        if (config != null) {
                            // Set before insert so the new row belongs to this profile and
                            // satisfies the foreign key.
                            config.profileId = profile.id;
                            OscDatabase.instance.getConfigDao().insert(config);
                        }
                    }
                }
            }
        });
        seeder.shutdown();
    }
}
