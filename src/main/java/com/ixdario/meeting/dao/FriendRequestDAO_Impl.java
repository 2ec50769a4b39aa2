/*
 * Stores and loads FriendRequest rows in a Room database. The constructor builds two adapters
 * once: one holds the insert statement and one holds the delete statement. Each write method wraps
 * a single adapter call in a transaction, and the two reads map cursor columns back onto new
 * FriendRequest objects. The boolean bActive is stored as 1 or 0, and the field validPeriod is
 * stored in the column named period. Every method first calls assertNotSuspendingTransaction, so
 * none may run inside a suspending Room transaction.
 */
package com.ixdario.meeting.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ixdario.meeting.entries.FriendRequest;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class FriendRequestDAO_Impl implements FriendRequestDAO {
  /**
   * Both adapters and every query use this one database, so all reads and writes of this class go
   * through it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FriendRequest> __insertionAdapterOfFriendRequest;

  private final EntityDeletionOrUpdateAdapter<FriendRequest> __deletionAdapterOfFriendRequest;

  public FriendRequestDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFriendRequest = new EntityInsertionAdapter<FriendRequest>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so an object whose id is still 0 is not written with
        // the key 0. OR REPLACE makes a clash on an existing unique key overwrite that row instead
        // of failing.
        return "INSERT OR REPLACE INTO `FriendRequest` (`id`,`rid`,`type`,`bActive`,`toxID`,`name`,`remark`,`time`,`period`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FriendRequest value) {
        // The bind order must match the column list above; slot 9 is the period column, and it is
        // filled from validPeriod.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.rid);
        stmt.bindLong(3, value.type);
        final int _tmp;
        // For example, bActive true is stored as 1 and false as 0, and the reads below turn any
        // non-zero value back into true.
        _tmp = value.bActive ? 1 : 0;
        stmt.bindLong(4, _tmp);
        // Each nullable string goes through bindNull rather than bindString, so a null field
        // becomes SQL NULL.
        if (value.toxID == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.toxID);
        }
        if (value.name == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.name);
        }
        if (value.remark == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.remark);
        }
        if (value.time == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.time);
        }
        if (value.validPeriod == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.validPeriod);
        }
      }
    };
    this.__deletionAdapterOfFriendRequest = new EntityDeletionOrUpdateAdapter<FriendRequest>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on id alone; no other field of the object passed in decides which row
        // is removed.
        return "DELETE FROM `FriendRequest` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FriendRequest value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public void insertAll(FriendRequest... requests) {
    // This throws if the caller is already inside a suspending transaction, before any blocking
    // transaction is opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All objects go in under one transaction. If any insert throws, setTransactionSuccessful is
      // skipped and endTransaction rolls back the whole batch.
      __insertionAdapterOfFriendRequest.insert(requests);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(FriendRequest request) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFriendRequest.insert(request);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(FriendRequest friendRequest) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // This deletes the row whose id equals friendRequest.id. If no row matches, nothing changes
      // and no error is raised.
      __deletionAdapterOfFriendRequest.handle(friendRequest);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(List<FriendRequest> requests) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each element runs the same DELETE by id inside one transaction, so either every delete is
      // kept or none is.
      __deletionAdapterOfFriendRequest.handleMultiple(requests);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<FriendRequest> getAll() {
    // There is no ORDER BY, so the at most 20 rows come back in whatever order SQLite yields them.
    final String _sql = "SELECT * FROM FriendRequest limit 20";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The query runs on the calling thread, and the cursor stays open until the finally block
    // closes it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow raises an error if the result lacks a named column, rather than
      // returning -1 and reading a wrong index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRid = CursorUtil.getColumnIndexOrThrow(_cursor, "rid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfBActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bActive");
      final int _cursorIndexOfToxID = CursorUtil.getColumnIndexOrThrow(_cursor, "toxID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfValidPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "period");
      // getCount presizes the list. An empty table gives an empty list, not null.
      final List<FriendRequest> _result = new ArrayList<FriendRequest>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FriendRequest _item;
        _item = new FriendRequest();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.rid = _cursor.getInt(_cursorIndexOfRid);
        _item.type = _cursor.getInt(_cursorIndexOfType);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBActive);
        _item.bActive = _tmp != 0;
        _item.toxID = _cursor.getString(_cursorIndexOfToxID);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.remark = _cursor.getString(_cursorIndexOfRemark);
        _item.time = _cursor.getString(_cursorIndexOfTime);
        _item.validPeriod = _cursor.getString(_cursorIndexOfValidPeriod);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FriendRequest get(String toxId) {
    final String _sql = "SELECT * FROM FriendRequest WHERE toxID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null toxId binds NULL, and toxID = NULL is never true in SQL, so a null argument yields
    // null.
    if (toxId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, toxId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRid = CursorUtil.getColumnIndexOrThrow(_cursor, "rid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfBActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bActive");
      final int _cursorIndexOfToxID = CursorUtil.getColumnIndexOrThrow(_cursor, "toxID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfValidPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "period");
      final FriendRequest _result;
      // Only the first matching row is mapped; any further rows with the same toxID are ignored,
      // and no match returns null.
      if(_cursor.moveToFirst()) {
        _result = new FriendRequest();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.rid = _cursor.getInt(_cursorIndexOfRid);
        _result.type = _cursor.getInt(_cursorIndexOfType);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBActive);
        _result.bActive = _tmp != 0;
        _result.toxID = _cursor.getString(_cursorIndexOfToxID);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.remark = _cursor.getString(_cursorIndexOfRemark);
        _result.time = _cursor.getString(_cursorIndexOfTime);
        _result.validPeriod = _cursor.getString(_cursorIndexOfValidPeriod);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
