/*
 * Implements the HistoryCall queries on a Room database. The insert adapter flattens a call and
 * its two optional Member values into one row: member goes into the 1_toxID and 1_name columns,
 * and member2 goes into 2_toxID and 2_name. The reads rebuild both Members from those columns.
 * Each write opens a transaction around a single adapter call, and each read maps a cursor that is
 * closed in a finally block.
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

import com.ixdario.meeting.entries.HistoryCall;
import com.ixdario.meeting.entries.Member;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class HistoryDAO_Impl implements HistoryDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HistoryCall> __insertionAdapterOfHistoryCall;

  private final EntityDeletionOrUpdateAdapter<HistoryCall> __deletionAdapterOfHistoryCall;

  public HistoryDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHistoryCall = new EntityInsertionAdapter<HistoryCall>(__db) {
      @Override
      public String createQuery() {
        // The nine columns take nine slots. A call id of 0 is stored as NULL through nullif, and
        // OR REPLACE overwrites any row that clashes on a unique key.
        return "INSERT OR REPLACE INTO `HistoryCall` (`id`,`toxID`,`name`,`operator`,`time`,`1_toxID`,`1_name`,`2_toxID`,`2_name`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryCall value) {
        stmt.bindLong(1, value.id);
        if (value.toxID == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.toxID);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        stmt.bindLong(4, value.operator);
        if (value.time == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.time);
        }
        // member is optional. When it is null, both of its columns are bound NULL, so all nine
        // slots are still filled.
        final Member _tmpMember = value.member;
        if (_tmpMember != null) {
          if (_tmpMember.toxID == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpMember.toxID);
          }
          if (_tmpMember.name == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmpMember.name);
          }
        } else {
          stmt.bindNull(6);
          stmt.bindNull(7);
        }
        // member2 follows the same rule in slots 8 and 9.
        final Member _tmpMember2 = value.member2;
        if (_tmpMember2 != null) {
          if (_tmpMember2.toxID == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _tmpMember2.toxID);
          }
          if (_tmpMember2.name == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpMember2.name);
          }
        } else {
          stmt.bindNull(8);
          stmt.bindNull(9);
        }
      }
    };
    this.__deletionAdapterOfHistoryCall = new EntityDeletionOrUpdateAdapter<HistoryCall>(__db) {
      @Override
      public String createQuery() {
        // Deletion keys on id only, so the other fields of the call play no part.
        return "DELETE FROM `HistoryCall` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryCall value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public void insertAll(HistoryCall... calls) {
    // This throws if the caller is inside a suspending transaction; the same check opens every
    // method here.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All calls are inserted in one transaction, so an exception on any of them rolls back the
      // whole batch through endTransaction.
      __insertionAdapterOfHistoryCall.insert(calls);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(HistoryCall call) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfHistoryCall.handle(call);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll(List<HistoryCall> call) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple returns the number of rows actually deleted. For example, a list of three
      // calls where one id no longer exists gives 2.
      _total +=__deletionAdapterOfHistoryCall.handleMultiple(call);
      __db.setTransactionSuccessful();
      // The count is returned from inside try, so the finally block's endTransaction commits
      // before the caller receives it.
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<HistoryCall> getAll() {
    // time is read as a String, so DESC sorts by text. Newest-first holds only if the stored time
    // strings sort in that order.
    final String _sql = "SELECT * FROM HistoryCall ORDER BY time DESC limit 20";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfToxID = CursorUtil.getColumnIndexOrThrow(_cursor, "toxID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfToxID1 = CursorUtil.getColumnIndexOrThrow(_cursor, "1_toxID");
      final int _cursorIndexOfName1 = CursorUtil.getColumnIndexOrThrow(_cursor, "1_name");
      final int _cursorIndexOfToxID2 = CursorUtil.getColumnIndexOrThrow(_cursor, "2_toxID");
      final int _cursorIndexOfName2 = CursorUtil.getColumnIndexOrThrow(_cursor, "2_name");
      final List<HistoryCall> _result = new ArrayList<HistoryCall>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final HistoryCall _item;
        final Member _tmpMember;
        // A Member is built unless both of its columns are NULL. A call saved with a Member whose
        // toxID and name are both null is read back with member == null. One with only name set
        // comes back as a Member whose toxID is null.
        if (! (_cursor.isNull(_cursorIndexOfToxID1) && _cursor.isNull(_cursorIndexOfName1))) {
          _tmpMember = new Member();
          _tmpMember.toxID = _cursor.getString(_cursorIndexOfToxID1);
          _tmpMember.name = _cursor.getString(_cursorIndexOfName1);
        } else {
          _tmpMember = null;
        }
        final Member _tmpMember2;
        if (! (_cursor.isNull(_cursorIndexOfToxID2) && _cursor.isNull(_cursorIndexOfName2))) {
          _tmpMember2 = new Member();
          _tmpMember2.toxID = _cursor.getString(_cursorIndexOfToxID2);
          _tmpMember2.name = _cursor.getString(_cursorIndexOfName2);
        } else {
          _tmpMember2 = null;
        }
        _item = new HistoryCall();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.toxID = _cursor.getString(_cursorIndexOfToxID);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.operator = _cursor.getInt(_cursorIndexOfOperator);
        _item.time = _cursor.getString(_cursorIndexOfTime);
        // The two Members are attached after the scalar fields are copied; either may be null
        // under the rule above.
        _item.member = _tmpMember;
        _item.member2 = _tmpMember2;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public HistoryCall get(String id, int operator) {
    final String _sql = "SELECT * FROM HistoryCall WHERE toxID = ? AND operator = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null id binds NULL, which toxID = ? never matches, so get(null, op) returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    _argIndex = 2;
    // operator is bound as a long in slot 2, and a row must match both toxID and operator.
    _statement.bindLong(_argIndex, operator);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfToxID = CursorUtil.getColumnIndexOrThrow(_cursor, "toxID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfToxID1 = CursorUtil.getColumnIndexOrThrow(_cursor, "1_toxID");
      final int _cursorIndexOfName1 = CursorUtil.getColumnIndexOrThrow(_cursor, "1_name");
      final int _cursorIndexOfToxID2 = CursorUtil.getColumnIndexOrThrow(_cursor, "2_toxID");
      final int _cursorIndexOfName2 = CursorUtil.getColumnIndexOrThrow(_cursor, "2_name");
      final HistoryCall _result;
      // Only the first matching row is mapped; with no match the method returns null.
      if(_cursor.moveToFirst()) {
        final Member _tmpMember;
        if (! (_cursor.isNull(_cursorIndexOfToxID1) && _cursor.isNull(_cursorIndexOfName1))) {
          _tmpMember = new Member();
          _tmpMember.toxID = _cursor.getString(_cursorIndexOfToxID1);
          _tmpMember.name = _cursor.getString(_cursorIndexOfName1);
        } else {
          _tmpMember = null;
        }
        final Member _tmpMember2;
        if (! (_cursor.isNull(_cursorIndexOfToxID2) && _cursor.isNull(_cursorIndexOfName2))) {
          _tmpMember2 = new Member();
          _tmpMember2.toxID = _cursor.getString(_cursorIndexOfToxID2);
          _tmpMember2.name = _cursor.getString(_cursorIndexOfName2);
        } else {
          _tmpMember2 = null;
        }
        _result = new HistoryCall();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.toxID = _cursor.getString(_cursorIndexOfToxID);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.operator = _cursor.getInt(_cursorIndexOfOperator);
        _result.time = _cursor.getString(_cursorIndexOfTime);
        _result.member = _tmpMember;
        _result.member2 = _tmpMember2;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released whether mapping succeeded or threw.
      _cursor.close();
      _statement.release();
    }
  }
}
