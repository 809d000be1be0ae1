/*
 * Reads and writes OscConfig rows in the shared Room database, using prebuilt statements, explicit
 * transactions and column-by-column cursor mapping. Writes go through adapter and shared-statement
 * objects built once in the constructor. Each write is wrapped in its own begin, commit and end
 * transaction, so an exception escaping the adapter leaves nothing committed. Reads take a pooled
 * RoomSQLiteQuery, bind arguments, run it through DBUtil.query and copy each row into a new
 * OscConfigEntity. The cursor is closed and the query released in finally, so callers get plain
 * objects that do not follow later changes.
 */
package com.taldelin.android.OnScreenController.model;

import android.database.Cursor;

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
public final class OscConfigDaoImpl implements OscConfigDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OscConfigEntity> __insertionAdapterOfOscConfigEntity;

  private final EntityDeletionOrUpdateAdapter<OscConfigEntity> __deletionAdapterOfOscConfigEntity;

  private final EntityDeletionOrUpdateAdapter<OscConfigEntity> __updateAdapterOfOscConfigEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByProfile;

  public OscConfigDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Every adapter and statement object wraps the same database and reuses one compiled statement
    // across calls while it is free.
    this.__insertionAdapterOfOscConfigEntity = new OscConfigInsertAdapter(this, __db);
    this.__deletionAdapterOfOscConfigEntity = new OscConfigDeleteAdapter(this, __db);
    this.__updateAdapterOfOscConfigEntity = new OscConfigUpdateAdapter(this, __db);
    this.__preparedStmtOfDeleteByProfile = new OscConfigDeleteByProfileQuery(this, __db);
  }

  @Override
  public void deleteByProfile(int profileId) {
    // The shared statement is acquired before the transaction and released in finally, after
    // endTransaction, so it goes back to its owner even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByProfile.acquire();
    // Index 1 is the only placeholder in the delete by id_profile; a profile with no configs
    // deletes zero rows without error.
    _stmt.bindLong(1, profileId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // Without this mark, endTransaction rolls the delete back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByProfile.release(_stmt);
    }
  }

  @Override
  public void insert(OscConfigEntity config) {
    __db.beginTransaction();
    try {
      // The insert adapter turns an id of 0 into NULL, so a fresh entity gets an autoincremented
      // id; this method does not read the new id back into config.
      __insertionAdapterOfOscConfigEntity.insert(config);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(OscConfigEntity config) {
    __db.beginTransaction();
    try {
      // handle matches the row by config.id; if no row has that id, nothing changes and no error
      // is raised.
      __updateAdapterOfOscConfigEntity.handle(config);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public OscConfigEntity getConfig(int profileId, int type) {
    // The OscConfig table has no unique index on id_profile and id_type, so limit 1 picks one row
    // when duplicates of a pair exist.
    final String _sql = "select * from OscConfig where id_profile = ? and id_type = ? limit 1";
    // The second argument is the number of placeholders; bind indexes start at 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, profileId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, type);
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column positions are looked up by name once, before any row is read; a renamed or missing
      // column throws IllegalArgumentException here instead of mapping wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProfileId = CursorUtil.getColumnIndexOrThrow(_cursor, "id_profile");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "id_type");
      final int _cursorIndexOfXPos = CursorUtil.getColumnIndexOrThrow(_cursor, "xPos");
      final int _cursorIndexOfYPos = CursorUtil.getColumnIndexOrThrow(_cursor, "yPos");
      final int _cursorIndexOfScale = CursorUtil.getColumnIndexOrThrow(_cursor, "scale");
      final int _cursorIndexOfOpacity = CursorUtil.getColumnIndexOrThrow(_cursor, "opacity");
      final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final OscConfigEntity _result;
      // moveToFirst is false on an empty cursor, which is how a missing profile and type pair
      // becomes a null return.
      if (_cursor.moveToFirst()) {
        _result = new OscConfigEntity();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.profileId = _cursor.getInt(_cursorIndexOfProfileId);
        _result.type = _cursor.getInt(_cursorIndexOfType);
        _result.xPos = _cursor.getInt(_cursorIndexOfXPos);
        _result.yPos = _cursor.getInt(_cursorIndexOfYPos);
        // scale and opacity are stored as REAL, bound as double on write and read back here as
        // float.
        _result.scale = _cursor.getFloat(_cursorIndexOfScale);
        _result.opacity = _cursor.getFloat(_cursorIndexOfOpacity);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
        // enabled is stored as an INTEGER; any non-zero value reads as true, zero as false.
        _result.enabled = _tmp != 0;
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
  public List<OscConfigEntity> getConfigsForProfile(int profileId) {
    final String _sql = "select * from OscConfig where id_profile = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, profileId);
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProfileId = CursorUtil.getColumnIndexOrThrow(_cursor, "id_profile");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "id_type");
      final int _cursorIndexOfXPos = CursorUtil.getColumnIndexOrThrow(_cursor, "xPos");
      final int _cursorIndexOfYPos = CursorUtil.getColumnIndexOrThrow(_cursor, "yPos");
      final int _cursorIndexOfScale = CursorUtil.getColumnIndexOrThrow(_cursor, "scale");
      final int _cursorIndexOfOpacity = CursorUtil.getColumnIndexOrThrow(_cursor, "opacity");
      final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      // getCount sizes the list up front; an unknown profile yields an empty list, never null.
      final List<OscConfigEntity> _result = new ArrayList<OscConfigEntity>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row, including the
      // first.
      while(_cursor.moveToNext()) {
        final OscConfigEntity _item;
        _item = new OscConfigEntity();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.profileId = _cursor.getInt(_cursorIndexOfProfileId);
        _item.type = _cursor.getInt(_cursorIndexOfType);
        _item.xPos = _cursor.getInt(_cursorIndexOfXPos);
        _item.yPos = _cursor.getInt(_cursorIndexOfYPos);
        _item.scale = _cursor.getFloat(_cursorIndexOfScale);
        _item.opacity = _cursor.getFloat(_cursorIndexOfOpacity);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
        _item.enabled = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
