/*
 * Supplies the statement and binding that delete one config row by primary key; only the entity's
 * id is read, so its other fields can hold anything.
 */
package com.taldelin.android.OnScreenController.model;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
class OscConfigDeleteAdapter extends EntityDeletionOrUpdateAdapter<OscConfigEntity> {
  final OscConfigDaoImpl dao;

  OscConfigDeleteAdapter(OscConfigDaoImpl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  @Override
  public String createQuery() {
    return "DELETE FROM `OscConfig` WHERE `id` = ?";
  }

  @Override
  public void bind(SupportSQLiteStatement stmt, OscConfigEntity value) {
    // An id with no matching row deletes nothing.
    stmt.bindLong(1, value.id);
  }
}
