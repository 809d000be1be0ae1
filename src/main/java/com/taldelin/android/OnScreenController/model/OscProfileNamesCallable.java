/*
 * Query body behind getProfileNames. Each time the invalidation tracker reruns it, it reads the
 * name of every row, in id order, into a new list.
 */
package com.taldelin.android.OnScreenController.model;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
class OscProfileNamesCallable implements Callable<List<String>> {
  final OscProfileDaoImpl dao;

  final RoomSQLiteQuery statement;

  OscProfileNamesCallable(OscProfileDaoImpl dao, RoomSQLiteQuery statement) {
    this.dao = dao;
    this.statement = statement;
  }

  @Override
  public List<String> call() {
    // The query is reused across runs, so only the cursor is closed here; the query itself is
    // released in finalize.
    final Cursor _cursor = DBUtil.query(dao.database, statement, false);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // name is the only selected column, so index 0 is read directly with no lookup.
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  protected void finalize() {
    statement.release();
  }
}
