/*
 * Builds and binds the single-row insert that OscConfigDaoImpl.insert runs through its adapter.
 */
package com.taldelin.android.OnScreenController.model;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
class OscConfigInsertAdapter extends EntityInsertionAdapter<OscConfigEntity> {
  final OscConfigDaoImpl dao;

  OscConfigInsertAdapter(OscConfigDaoImpl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  @Override
  public String createQuery() {
    // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next autoincrement id; any
    // other id is inserted as given, and OR ABORT makes a clash with an existing id fail the
    // statement.
    return "INSERT OR ABORT INTO `OscConfig`(`id`,`id_profile`,`id_type`,`xPos`,`yPos`,`scale`,`opacity`,`enabled`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
  }

  @Override
  public void bind(SupportSQLiteStatement stmt, OscConfigEntity value) {
    // Placeholders 1 to 8 follow the column list order above; enabled is written as 1 or 0.
    stmt.bindLong(1, value.id);
    stmt.bindLong(2, value.profileId);
    stmt.bindLong(3, value.type);
    stmt.bindLong(4, value.xPos);
    stmt.bindLong(5, value.yPos);
    stmt.bindDouble(6, value.scale);
    stmt.bindDouble(7, value.opacity);
    final int _tmp;
    _tmp = value.enabled ? 1 : 0;
    stmt.bindLong(8, _tmp);
  }
}
