/*
 * Builds and binds the full-row update run by OscProfileDaoImpl.update.
 */
package com.taldelin.android.OnScreenController.model;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
class OscProfileUpdateAdapter extends EntityDeletionOrUpdateAdapter<OscProfileEntity> {
  final OscProfileDaoImpl dao;

  OscProfileUpdateAdapter(OscProfileDaoImpl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  @Override
  public String createQuery() {
    // The same id goes into placeholders 1 and 4, so the key never changes; OR ABORT fails the
    // statement on a name another row already holds.
    return "UPDATE OR ABORT `OscProfile` SET `id` = ?,`name` = ?,`is_selected` = ? WHERE `id` = ?";
  }

  @Override
  public void bind(SupportSQLiteStatement stmt, OscProfileEntity value) {
    stmt.bindLong(1, value.id);
    // A null name binds NULL, which the NOT NULL column rejects.
    if (value.name == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.name);
    }
    final int _tmp;
    _tmp = value.selected ? 1 : 0;
    stmt.bindLong(3, _tmp);
    stmt.bindLong(4, value.id);
  }
}
