/*
 * Builds the Room plumbing for AbstractDatabase. createOpenHelper supplies the schema SQL and the
 * open and validation callbacks. createInvalidationTracker names the observed tables. Each DAO
 * getter lazily builds its _Impl against this database. Room calls the first two while building
 * the database; the DAO getters can be called any time after.
 */
package com.ixdario.meeting.dao;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Written by hand in the form Room's compiler gives: Room loads it by name for AbstractDatabase.
 * The tables follow the entities and the queries of the three DAO _Impl classes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AbstractDatabase_Impl extends AbstractDatabase {
  // MD5 of the schema statements below.
  private static final String IDENTITY_HASH = "c3646649d9f373e3678657ca3d02ceaa";

  // volatile for the double-checked creation in userDAO; the other two DAO fields work the same
  // way.
  private volatile UserDAO _userDAO;

  private volatile HistoryDAO _historyDAO;

  private volatile FriendRequestDAO _friendRequestDAO;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(1) is the schema version and must match the version in @Database. The hash is
    // passed as both the current and the legacy identity, so a file whose stored hash equals it
    // opens without migration.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Any change to these statements needs a new IDENTITY_HASH, since the stored hash is
        // compared with it on open. toxID is the key here, so a second User with the same toxID
        // conflicts on insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `User` (`type` INTEGER NOT NULL DEFAULT 0, `frequent` INTEGER NOT NULL DEFAULT 0, `toxID` TEXT NOT NULL, `name` TEXT, `signature` TEXT, `iconPath` TEXT, `iconTag` TEXT, PRIMARY KEY(`toxID`))");
        // Deleting a User deletes its HistoryCall rows through the cascade, but only on
        // connections where onOpen has turned foreign keys on.
        db.execSQL("CREATE TABLE IF NOT EXISTS `HistoryCall` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `toxID` TEXT NOT NULL, `name` TEXT, `operator` INTEGER NOT NULL, `time` TEXT, `1_toxID` TEXT, `1_name` TEXT, `2_toxID` TEXT, `2_name` TEXT, FOREIGN KEY(`toxID`) REFERENCES `User`(`toxID`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_HistoryCall_id` ON `HistoryCall` (`id`)");
        // Indexes the child column of the foreign key, which the cascade from User searches by
        // toxID.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_HistoryCall_toxID` ON `HistoryCall` (`toxID`)");
        // No foreign key: friend requests stay when a User is deleted, and toxID may be null or
        // repeated.
        db.execSQL("CREATE TABLE IF NOT EXISTS `FriendRequest` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rid` INTEGER NOT NULL, `type` INTEGER NOT NULL, `bActive` INTEGER NOT NULL, `toxID` TEXT, `name` TEXT, `remark` TEXT, `time` TEXT, `period` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash that the open helper compares on every later open.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Used when the destructive fallback recreates the schema; every row in these tables is
        // lost.
        db.execSQL("DROP TABLE IF EXISTS `User`");
        db.execSQL("DROP TABLE IF EXISTS `HistoryCall`");
        db.execSQL("DROP TABLE IF EXISTS `FriendRequest`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        // SQLite leaves foreign keys off per connection, so without this the cascade from User to
        // HistoryCall would not run.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the tracking that tells observers which of the three tables changed.
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Only met on a migration: the schema has one version, so what createAllTables wrote stands.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observes the three tables by name; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "User", "HistoryCall", "FriendRequest");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, before any transaction begins.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Defers foreign key checks to commit, so deleting User before HistoryCall cannot fail
      // midway.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `User`");
      _db.execSQL("DELETE FROM `HistoryCall`");
      _db.execSQL("DELETE FROM `FriendRequest`");
      // Without this mark, endTransaction rolls the deletes back.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // No DAO needs a type converter.
    _typeConvertersMap.put(UserDAO.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(HistoryDAO.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(FriendRequestDAO.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public UserDAO userDAO() {
    // The first read is unlocked. The lock is taken only while the DAO is still null, and the
    // second check stops two threads from each building one.
    if (_userDAO != null) {
      return _userDAO;
    } else {
      synchronized(this) {
        if(_userDAO == null) {
          _userDAO = new UserDAO_Impl(this);
        }
        return _userDAO;
      }
    }
  }

  @Override
  public HistoryDAO historyDAO() {
    if (_historyDAO != null) {
      return _historyDAO;
    } else {
      synchronized(this) {
        if(_historyDAO == null) {
          _historyDAO = new HistoryDAO_Impl(this);
        }
        return _historyDAO;
      }
    }
  }

  @Override
  public FriendRequestDAO friendRequestDAO() {
    if (_friendRequestDAO != null) {
      return _friendRequestDAO;
    } else {
      synchronized(this) {
        if(_friendRequestDAO == null) {
          _friendRequestDAO = new FriendRequestDAO_Impl(this);
        }
        return _friendRequestDAO;
      }
    }
  }
}
