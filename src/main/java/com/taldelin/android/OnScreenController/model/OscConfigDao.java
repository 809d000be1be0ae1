/*
 * Declares the config reads by profile and type, the bulk delete by profile, and single-row insert
 * and update.
 */
package com.taldelin.android.OnScreenController.model;

import java.util.List;

public interface OscConfigDao {

    OscConfigEntity getConfig(int profileId, int type);

    List<OscConfigEntity> getConfigsForProfile(int profileId);

    void deleteByProfile(int profileId);

    void insert(OscConfigEntity config);

    void update(OscConfigEntity config);
}
