/*
 * Reads and writes OscProfile rows in the shared database. Each write runs its adapter or shared
 * statement inside its own transaction and commits only if no exception escapes. One-shot reads
 * map a cursor to new OscProfileEntity objects and release their query in finally. The two
 * LiveData reads instead hand their query to a Callable that the invalidation tracker reruns after
 * OscProfile writes. The database field is package-visible because those Callables query through
 * it.
 */
package com.taldelin.android.OnScreenController.model;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OscProfileDaoImpl implements OscProfileDao {
  final RoomDatabase database;

  private final EntityInsertionAdapter<OscProfileEntity> insertAdapter;

  private final EntityDeletionOrUpdateAdapter<OscProfileEntity> deleteAdapter;

  private final EntityDeletionOrUpdateAdapter<OscProfileEntity> updateAdapter;

  private final SharedSQLiteStatement clearSelectionQuery;

  private final SharedSQLiteStatement deleteAllQuery;

  public OscProfileDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new OscProfileInsertAdapter(this, database);
    this.deleteAdapter = new OscProfileDeleteAdapter(this, database);
    this.updateAdapter = new OscProfileUpdateAdapter(this, database);
    this.clearSelectionQuery = new OscProfileClearSelectionQuery(this, database);
    this.deleteAllQuery = new OscProfileDeleteAllQuery(this, database);
  }

  @Override
  public long insert(OscProfileEntity profile) {
    database.beginTransaction();
    try {
      // Returns the rowid of the new row. An id of 0 becomes NULL in the adapter so SQLite picks
      // it, and a duplicate name breaks the unique index and throws, rolling back.
      long _result = insertAdapter.insertAndReturnId(profile);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void delete(OscProfileEntity profile) {
    database.beginTransaction();
    try {
      // While foreign keys are on, deleting a profile that still has OscConfig rows throws;
      // removing those first with deleteByProfile satisfies the constraint.
      deleteAdapter.handle(profile);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(OscProfileEntity profile) {
    database.beginTransaction();
    try {
      // The row is found by profile.id; renaming to a name another profile already has throws
      // under the unique index.
      updateAdapter.handle(profile);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void clearSelection() {
    // Acquired before the transaction and released after it ends, so the statement is returned
    // even if the update throws.
    final SupportSQLiteStatement _stmt = clearSelectionQuery.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      clearSelectionQuery.release(_stmt);
    }
  }

  @Override
  public OscProfileEntity getProfileByName(String name) {
    // name is unique, so at most one row can match and limit 1 only stops the scan early.
    final String _sql = "select * from OscProfile where name = ? limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds NULL, and name = NULL is never true in SQL, so a null lookup always
    // returns null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    final Cursor _cursor = DBUtil.query(database, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_selected");
      final OscProfileEntity _result;
      // With no matching row the cursor is empty and the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new OscProfileEntity();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.name = _cursor.getString(_cursorIndexOfName);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        // is_selected is stored as 0 or 1; any non-zero value counts as selected.
        _result.selected = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<String>> getProfileNames() {
    // Ordered by autoincremented id, so names come back in the order their profiles were inserted.
    final String _sql = "select name from OscProfile order by id asc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query is not released here; the Callable keeps it for every rerun that an OscProfile
    // write triggers.
    return database.getInvalidationTracker().createLiveData(new String[]{"OscProfile"}, new OscProfileNamesCallable(this, _statement));
  }

  @Override
  public LiveData<OscProfileEntity> getSelectedProfile() {
    // There is no order by, so if several rows are selected, limit 1 returns whichever SQLite
    // yields first; if none are, the LiveData emits null.
    final String _sql = "select * from OscProfile where is_selected = 1 limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return database.getInvalidationTracker().createLiveData(new String[]{"OscProfile"}, new OscSelectedProfileCallable(this, _statement));
  }

  @Override
  public List<OscProfileEntity> getAllProfiles() {
    // No order by, so row order is unspecified; an empty table gives an empty list, which the
    // seeding step uses to decide whether a new default profile starts selected.
    final String _sql = "select * from OscProfile";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = DBUtil.query(database, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_selected");
      final List<OscProfileEntity> _result = new ArrayList<OscProfileEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final OscProfileEntity _item;
        _item = new OscProfileEntity();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        _item.selected = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
