/*
 * Builds and binds the single-row insert run by OscProfileDaoImpl.insert.
 */
package com.taldelin.android.OnScreenController.model;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
class OscProfileInsertAdapter extends EntityInsertionAdapter<OscProfileEntity> {
  final OscProfileDaoImpl dao;

  OscProfileInsertAdapter(OscProfileDaoImpl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  @Override
  public String createQuery() {
    // nullif(?, 0) makes an id of 0 mean "assign a new autoincrement id"; OR ABORT makes a
    // duplicate id or name fail the statement.
    return "INSERT OR ABORT INTO `OscProfile`(`id`,`name`,`is_selected`) VALUES (nullif(?, 0),?,?)";
  }

  @Override
  public void bind(SupportSQLiteStatement stmt, OscProfileEntity value) {
    stmt.bindLong(1, value.id);
    // A null name binds NULL, which the NOT NULL column rejects with a constraint error.
    if (value.name == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.name);
    }
    final int _tmp;
    _tmp = value.selected ? 1 : 0;
    stmt.bindLong(3, _tmp);
  }
}
