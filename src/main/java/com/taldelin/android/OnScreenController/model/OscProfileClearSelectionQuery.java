/*
 * Reusable statement with no placeholders that sets is_selected to 0 on every OscProfile row;
 * OscProfileDaoImpl.clearSelection runs it inside a transaction.
 */
package com.taldelin.android.OnScreenController.model;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
class OscProfileClearSelectionQuery extends SharedSQLiteStatement {
  final OscProfileDaoImpl dao;

  OscProfileClearSelectionQuery(OscProfileDaoImpl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  @Override
  public String createQuery() {
    final String _query = "update OscProfile set is_selected = 0";
    return _query;
  }
}
