/*
 * Supplies the schema steps that RoomOpenHelper runs when the database file is created, opened or
 * migrated. createAllTables and dropAllTables define and remove the two tables. validateMigration
 * compares the live schema with the expected one after a migration. onOpen wires the opened
 * connection into OscDatabase_Impl before handing control to registered callbacks. Protected
 * RoomDatabase state is reached only through the package-level accessors on OscDatabase_Impl.
 */
package com.taldelin.android.OnScreenController.model;

import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
class OscDatabaseOpenHelperDelegate extends RoomOpenHelper.Delegate {
  final OscDatabase_Impl database;

  OscDatabaseOpenHelperDelegate(OscDatabase_Impl database, int version) {
    super(version);
    this.database = database;
  }

  @Override
  public void createAllTables(SupportSQLiteDatabase _db) {
    // AUTOINCREMENT stops the id of a deleted profile from being reused for a later one.
    _db.execSQL("CREATE TABLE IF NOT EXISTS `OscProfile` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `is_selected` INTEGER NOT NULL)");
    // The unique index makes inserting or renaming to an existing name fail; lookups by name rely
    // on at most one match.
    _db.execSQL("CREATE UNIQUE INDEX `index_OscProfile_name` ON `OscProfile` (`name`)");
    // Once foreign keys are on, each config row must reference an existing OscProfile id. NO
    // ACTION means deleting a profile that still has configs fails rather than cascading, so its
    // configs must be removed first.
    _db.execSQL("CREATE TABLE IF NOT EXISTS `OscConfig` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id_profile` INTEGER NOT NULL, `id_type` INTEGER NOT NULL, `xPos` INTEGER NOT NULL, `yPos` INTEGER NOT NULL, `scale` REAL NOT NULL, `opacity` REAL NOT NULL, `enabled` INTEGER NOT NULL, FOREIGN KEY(`id_profile`) REFERENCES `OscProfile`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
    // Room stores the schema identity hash in this table and compares it on each open to detect a
    // changed schema.
    _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
    _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a4f55f7ed8cd701f974c96a49e60288a\")");
  }

  @Override
  public void dropAllTables(SupportSQLiteDatabase _db) {
    // Used when the schema is rebuilt from scratch; every row in both tables is lost.
    _db.execSQL("DROP TABLE IF EXISTS `OscProfile`");
    _db.execSQL("DROP TABLE IF EXISTS `OscConfig`");
  }

  @Override
  protected void onCreate(SupportSQLiteDatabase _db) {
    // The callbacks list may be null, so it is checked before iterating.
    if (database.getCallbacks() != null) {
      int _size = database.getCallbacks().size();
      for (int _i = 0; _i < _size; _i++) {
        database.getCallbacks().get(_i).onCreate(_db);
      }
    }
  }

  @Override
  public void onOpen(SupportSQLiteDatabase _db) {
    // The connection is stored first so that DAO calls made by a callback have a database to run
    // on.
    database.setDatabase(_db);
    // SQLite starts each connection with foreign keys off, so this must run on every open for the
    // OscConfig reference to be enforced.
    _db.execSQL("PRAGMA foreign_keys = ON");
    // The tracker is set up before callbacks run, so writes they cause, such as seeding, reach
    // LiveData observers.
    database.initInvalidationTracker(_db);
    if (database.getCallbacks() != null) {
      int _size = database.getCallbacks().size();
      for (int _i = 0; _i < _size; _i++) {
        // OscDatabaseCallback.onOpen runs here on the opening thread and passes its seeding to a
        // separate thread.
        database.getCallbacks().get(_i).onOpen(_db);
      }
    }
  }

  @Override
  public void onPreMigrate(SupportSQLiteDatabase _db) {
  }

  @Override
  public void onPostMigrate(SupportSQLiteDatabase _db) {
    // Removes any full-text-search sync triggers left in the file after a migration.
    DBUtil.dropFtsSyncTriggers(_db);
  }

  @Override
  protected void validateMigration(SupportSQLiteDatabase _db) {
    // Each expected column gives name, SQL type, NOT NULL, and position in the primary key: 1 for
    // id, 0 for the rest.
    final HashMap<String, TableInfo.Column> _columnsOscProfile = new HashMap<String, TableInfo.Column>(3);
    _columnsOscProfile.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
    _columnsOscProfile.put("name", new TableInfo.Column("name", "TEXT", true, 0));
    _columnsOscProfile.put("is_selected", new TableInfo.Column("is_selected", "INTEGER", true, 0));
    final HashSet<TableInfo.ForeignKey> _foreignKeysOscProfile = new HashSet<TableInfo.ForeignKey>(0);
    final HashSet<TableInfo.Index> _indicesOscProfile = new HashSet<TableInfo.Index>(1);
    // true marks the index unique, matching the CREATE UNIQUE INDEX above.
    _indicesOscProfile.add(new TableInfo.Index("index_OscProfile_name", true, Arrays.asList("name")));
    final TableInfo _infoOscProfile = new TableInfo("OscProfile", _columnsOscProfile, _foreignKeysOscProfile, _indicesOscProfile);
    final TableInfo _existingOscProfile = TableInfo.read(_db, "OscProfile");
    // TableInfo.equals compares columns, foreign keys and indices; any difference means a
    // migration left another schema, and the open fails with both layouts in the message.
    if (!_infoOscProfile.equals(_existingOscProfile)) {
      throw new IllegalStateException("Migration didn't properly handle OscProfile(com.taldelin.android.OnScreenController.model.OscProfile).\n"
              + " Expected:\n" + _infoOscProfile + "\n"
              + " Found:\n" + _existingOscProfile);
    }
    final HashMap<String, TableInfo.Column> _columnsOscConfig = new HashMap<String, TableInfo.Column>(8);
    _columnsOscConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
    _columnsOscConfig.put("id_profile", new TableInfo.Column("id_profile", "INTEGER", true, 0));
    _columnsOscConfig.put("id_type", new TableInfo.Column("id_type", "INTEGER", true, 0));
    _columnsOscConfig.put("xPos", new TableInfo.Column("xPos", "INTEGER", true, 0));
    _columnsOscConfig.put("yPos", new TableInfo.Column("yPos", "INTEGER", true, 0));
    _columnsOscConfig.put("scale", new TableInfo.Column("scale", "REAL", true, 0));
    _columnsOscConfig.put("opacity", new TableInfo.Column("opacity", "REAL", true, 0));
    _columnsOscConfig.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0));
    final HashSet<TableInfo.ForeignKey> _foreignKeysOscConfig = new HashSet<TableInfo.ForeignKey>(1);
    // Arguments are the referenced table, the on-delete and on-update actions, the local columns
    // and the referenced columns.
    _foreignKeysOscConfig.add(new TableInfo.ForeignKey("OscProfile", "NO ACTION", "NO ACTION", Arrays.asList("id_profile"), Arrays.asList("id")));
    final HashSet<TableInfo.Index> _indicesOscConfig = new HashSet<TableInfo.Index>(0);
    final TableInfo _infoOscConfig = new TableInfo("OscConfig", _columnsOscConfig, _foreignKeysOscConfig, _indicesOscConfig);
    final TableInfo _existingOscConfig = TableInfo.read(_db, "OscConfig");
    if (!_infoOscConfig.equals(_existingOscConfig)) {
      throw new IllegalStateException("Migration didn't properly handle OscConfig(com.taldelin.android.OnScreenController.model.OscConfig).\n"
              + " Expected:\n" + _infoOscConfig + "\n"
              + " Found:\n" + _existingOscConfig);
    }
  }
}
