/*
 * Declares the profile writes, a lookup by name, a full list, a step that clears every selection,
 * and two LiveData reads that refresh when OscProfile changes.
 */
package com.taldelin.android.OnScreenController.model;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface OscProfileDao {

    long insert(OscProfileEntity profile);

    void update(OscProfileEntity profile);

    void delete(OscProfileEntity profile);

    LiveData<List<String>> getProfileNames();

    LiveData<OscProfileEntity> getSelectedProfile();

    OscProfileEntity getProfileByName(String name);

    void clearSelection();

    List<OscProfileEntity> getAllProfiles();
}
