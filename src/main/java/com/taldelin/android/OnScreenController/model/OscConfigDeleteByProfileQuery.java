/*
 * Holds the reusable statement that removes every config of one profile;
 * OscConfigDaoImpl.deleteByProfile acquires it, binds the profile id to its single placeholder and
 * releases it.
 */
package com.taldelin.android.OnScreenController.model;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
class OscConfigDeleteByProfileQuery extends SharedSQLiteStatement {
  final OscConfigDaoImpl dao;

  OscConfigDeleteByProfileQuery(OscConfigDaoImpl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  @Override
  public String createQuery() {
    final String _query = "delete from OscConfig where id_profile = ?";
    return _query;
  }
}
