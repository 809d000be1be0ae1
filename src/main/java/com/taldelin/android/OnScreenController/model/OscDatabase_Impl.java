/*
 * Concrete database class. It builds the SQLite open helper around OscDatabaseOpenHelperDelegate,
 * sets up change tracking for both tables and lazily creates one DAO of each kind. Its
 * package-level accessors let the delegate set RoomDatabase's protected fields while the database
 * opens.
 */
package com.taldelin.android.OnScreenController.model;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OscDatabase_Impl extends OscDatabase {
  // volatile so the unsynchronized first check in the getters sees a fully built DAO published by
  // another thread.
  private volatile OscProfileDao _oscProfileDao;

  private volatile OscConfigDao _oscConfigDao;

  // OscDatabaseOpenHelperDelegate reaches RoomDatabase's protected members through these.
  List<RoomDatabase.Callback> getCallbacks() {
    return mCallbacks;
  }

  void setDatabase(SupportSQLiteDatabase db) {
    mDatabase = db;
  }

  void initInvalidationTracker(SupportSQLiteDatabase db) {
    internalInitInvalidationTracker(db);
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Version 1 and the two hashes let RoomOpenHelper decide whether the stored schema matches
    // this one or needs migration.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new OscDatabaseOpenHelperDelegate(this, 1), "a4f55f7ed8cd701f974c96a49e60288a", "0e7e9209cd56ad9064bca474fea57a60");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these two tables are tracked; writes to them rerun LiveData queries registered on them.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "OscProfile","OscConfig");
  }

  @Override
  public void clearAllTables() {
    // Throws IllegalStateException when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Child rows first, OscConfig references OscProfile
      _db.execSQL("DELETE FROM `OscConfig`");
      _db.execSQL("DELETE FROM `OscProfile`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after the transaction ends so freed pages are reclaimed from
      // the file. VACUUM cannot run inside a transaction, hence the check for an enclosing one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public OscProfileDao getProfileDao() {
    // Double-checked creation: once the DAO exists the fast path takes no lock, and the check
    // under the lock stops two threads from each building one.
    if (_oscProfileDao != null) {
      return _oscProfileDao;
    } else {
      synchronized(this) {
        if(_oscProfileDao == null) {
          _oscProfileDao = new OscProfileDaoImpl(this);
        }
        return _oscProfileDao;
      }
    }
  }

  @Override
  public OscConfigDao getConfigDao() {
    if (_oscConfigDao != null) {
      return _oscConfigDao;
    } else {
      synchronized(this) {
        if(_oscConfigDao == null) {
          _oscConfigDao = new OscConfigDaoImpl(this);
        }
        return _oscConfigDao;
      }
    }
  }
}
