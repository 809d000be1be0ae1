/*
 * Query body behind getSelectedProfile, rerun by the invalidation tracker after OscProfile writes.
 * Each run maps the first selected row to a new entity, or yields null when no profile is
 * selected.
 */
package com.taldelin.android.OnScreenController.model;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
class OscSelectedProfileCallable implements Callable<OscProfileEntity> {
  final OscProfileDaoImpl dao;

  final RoomSQLiteQuery statement;

  OscSelectedProfileCallable(OscProfileDaoImpl dao, RoomSQLiteQuery statement) {
    this.dao = dao;
    this.statement = statement;
  }

  @Override
  public OscProfileEntity call() {
    // The query outlives each call because the LiveData may rerun it many times; only the cursor
    // is closed on each run.
    final Cursor _cursor = DBUtil.query(dao.database, statement, false);
    try {
      // The query selects every column, so positions are looked up by name, and a missing column
      // throws instead of being read from the wrong position.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_selected");
      final OscProfileEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new OscProfileEntity();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.name = _cursor.getString(_cursorIndexOfName);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        // Any non-zero is_selected reads as true.
        _result.selected = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  protected void finalize() {
    // Hands the reused query back once this object is collected.
    statement.release();
  }
}
