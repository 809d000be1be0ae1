/*
 * Statement and binding that delete one profile by primary key; only the id is bound, so name and
 * selection are ignored.
 */
package com.taldelin.android.OnScreenController.model;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
class OscProfileDeleteAdapter extends EntityDeletionOrUpdateAdapter<OscProfileEntity> {
  final OscProfileDaoImpl dao;

  OscProfileDeleteAdapter(OscProfileDaoImpl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  @Override
  public String createQuery() {
    return "DELETE FROM `OscProfile` WHERE `id` = ?";
  }

  @Override
  public void bind(SupportSQLiteStatement stmt, OscProfileEntity value) {
    // While foreign keys are on, this fails if OscConfig rows still reference the id.
    stmt.bindLong(1, value.id);
  }
}
