/*
 * Builds and binds the full-row update used by OscConfigDaoImpl.update, rewriting every column of
 * the row whose id matches.
 */
package com.taldelin.android.OnScreenController.model;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
class OscConfigUpdateAdapter extends EntityDeletionOrUpdateAdapter<OscConfigEntity> {
  final OscConfigDaoImpl dao;

  OscConfigUpdateAdapter(OscConfigDaoImpl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  @Override
  public String createQuery() {
    // OR ABORT fails this statement on a constraint error, such as an id_profile with no
    // OscProfile row while foreign keys are on.
    return "UPDATE OR ABORT `OscConfig` SET `id` = ?,`id_profile` = ?,`id_type` = ?,`xPos` = ?,`yPos` = ?,`scale` = ?,`opacity` = ?,`enabled` = ? WHERE `id` = ?";
  }

  @Override
  public void bind(SupportSQLiteStatement stmt, OscConfigEntity value) {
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
    // Placeholder 9 is the WHERE id; it takes the same value as placeholder 1, so the key itself
    // never changes.
    stmt.bindLong(9, value.id);
  }
}
