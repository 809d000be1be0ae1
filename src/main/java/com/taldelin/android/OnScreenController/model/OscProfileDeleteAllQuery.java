/*
 * Reusable statement that deletes every OscProfile row; while foreign keys are on, it fails if any
 * OscConfig row still references a profile.
 */
package com.taldelin.android.OnScreenController.model;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
class OscProfileDeleteAllQuery extends SharedSQLiteStatement {
  final OscProfileDaoImpl dao;

  OscProfileDeleteAllQuery(OscProfileDaoImpl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  @Override
  public String createQuery() {
    final String _query = "delete from OscProfile";
    return _query;
  }
}
