/*
 * Backs the profile screens: reads profiles and their button layouts through the two DAOs from
 * OscDatabase, and runs every write on one background thread. Writes queue on a single-thread
 * executor, so they finish in the order they were called; a delete requested after a create runs
 * after that create. Lookups that return plain values (getProfile, getButtons, profileExists) run
 * on the caller's thread, while the LiveData methods return queries that update themselves when
 * the tables change.
 */
package com.taldelin.android.OnScreenController.model;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.taldelin.android.OnScreenController.ControlFactory;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfileViewModel extends AndroidViewModel {
    private final Application application;
    private OscProfileDao profileDao;
    private OscConfigDao buttonDao;
    /**
     * Single worker thread, which keeps queued writes in call order.
     */
    private ExecutorService executor;

    public ProfileViewModel(Application application) {
        super(application);
        this.application = application;
        OscDatabase database = OscDatabase.getInstance(application);
        profileDao = database.getProfileDao();
        buttonDao = database.getConfigDao();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Runs on the executor thread after the profile insert. It builds the default layouts for
     * indices 0 to 13, skips any index for which the factory returns null, and stores each layout
     * with the new profile's row id narrowed to int.
     */
    private void setProfileIdOnButtons(long id) {
        for (int i = 0; i < 14; i++) {
            OscConfigEntity layout = ControlFactory.createLayout(application, i);
            if(layout!=null) {
                layout.profileId = (int) id;
                buttonDao.insert(layout);
            }
        }
    }

    public void deleteProfile(OscProfileEntity profile) {
        executor.execute(() -> {
            // Buttons are removed before their profile, so no layout is left pointing at a deleted
            // profile id.
            buttonDao.deleteByProfile(profile.id);
            profileDao.delete(profile);
        });
    }

    public boolean profileExists(String name) {
        return profileDao.getProfileByName(name) != null;
    }

    public List<OscConfigEntity> getButtons(OscProfileEntity profile) {
        return buttonDao.getConfigsForProfile(profile.id);
    }

    public void deleteProfileByName(String name) {
        OscProfileEntity profile = profileDao.getProfileByName(name);
        deleteProfile(profile);
    }

    public void saveButtons(List<OscConfigEntity> buttons) {
        executor.execute(() -> {
            for (OscConfigEntity button: buttons)
                buttonDao.update(button);
        });
    }

    public LiveData<List<String>> getProfileNames() {
        return profileDao.getProfileNames();
    }

    public OscProfileEntity getProfile(String name) {
        return profileDao.getProfileByName(name);
    }

    public LiveData<OscProfileEntity> getCurrentProfile() {
        return profileDao.getSelectedProfile();
    }

    public void createProfile(String name) {
        OscProfileEntity newProfile = new OscProfileEntity();
        newProfile.name = name;
        executor.execute(() -> {
                long id = profileDao.insert(newProfile);
                setProfileIdOnButtons(id);
        });
    }

    public void saveProfile(OscProfileEntity profile) {
        executor.execute(() -> profileDao.update(profile));
    }

    public void activateProfile(String name) {
        executor.execute(() -> {
            OscProfileEntity profile = getProfile(name);
            profile.selected = true;
            // The update comes after clearSelection, so this profile's selected flag is the one
            // that remains.
            profileDao.clearSelection();
            profileDao.update(profile);
        });
    }
}
