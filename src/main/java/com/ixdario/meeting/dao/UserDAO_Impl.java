/*
 * Stores User objects in the `User` table of a Room database and reads them back. The constructor
 * builds two adapters that hold the SQL and the binding of User fields to placeholders. One
 * adapter writes all seven columns with INSERT OR REPLACE, and the other deletes by toxID. Each
 * write method wraps its adapter call in a transaction on the shared RoomDatabase. Each read
 * method acquires a RoomSQLiteQuery, runs it through DBUtil.query, copies each cursor row field by
 * field into a new User, and then closes the cursor and releases the statement.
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

import com.ixdario.meeting.entries.User;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDAO_Impl implements UserDAO {
    // Shared by both adapters and every query; it owns the transactions that the write methods
    // open and close.
    private final RoomDatabase __db;
    // Writes whole rows with INSERT OR REPLACE, so a row that conflicts on a unique key is
    // overwritten instead of making the insert fail.
    private final EntityInsertionAdapter<User> __insertionAdapterOfUser;
    // Matches on toxID alone; the other fields of the User passed in play no part in which row is
    // deleted.
    private final EntityDeletionOrUpdateAdapter<User> __deletionAdapterOfUser;

    // The adapters are created once here and reused by every later write call on this DAO.
    public UserDAO_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
            @Override
            public String createQuery() {
                // The column order here fixes bind indices 1 to 7 below; reordering one without
                // the other would put values into the wrong columns.
                return "INSERT OR REPLACE INTO `User` (`type`,`frequent`,`toxID`,`name`,`signature`,`iconPath`,`iconTag`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                // The devType field is stored in the `type` column, and the read methods map
                // `type` back to devType.
                stmt.bindLong(1, (long)value.devType);
                final int _tmp;
                // SQLite has no boolean type, so isTop is stored in `frequent` as 1 or 0, the two
                // values that getFrequentUser and getCommonUser filter on.
                _tmp = value.isTop ? 1 : 0;
                stmt.bindLong(2, _tmp);
                // Each nullable string is bound with bindNull when it is null, because bindString
                // does not accept a null value.
                if (value.toxID == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.toxID);
                }
                if (value.name == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.name);
                }
                if (value.signature == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.signature);
                }
                if (value.iconPath == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.iconPath);
                }
                if (value.iconTag == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.iconTag);
                }
            }
        };
        this.__deletionAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
            @Override
            public String createQuery() {
                // Every row with this toxID is removed; a User whose toxID is null binds NULL, and
                // `toxID = NULL` matches no row in SQL.
                return "DELETE FROM `User` WHERE `toxID` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                if (value.toxID == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.toxID);
                }
            }
        };
    }

    @Override
    public void insertAll(final User... users) {
        // Fails fast if a blocking call is made while a suspending Room transaction is open on
        // this thread.
        __db.assertNotSuspendingTransaction();
        // One transaction covers the whole batch: if any insert throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back every row of the call.
        __db.beginTransaction();
        try {
            // An empty varargs call inserts nothing but still opens and commits an empty
            // transaction.
            __insertionAdapterOfUser.insert(users);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final User user) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The number of deleted rows is discarded here, so deleting a user that is not stored
            // ends quietly.
            __deletionAdapterOfUser.handle(user);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int deleteAll(final List<User> list) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            int _total = 0;
            // handleMultiple returns the number of rows deleted across the whole list; for
            // example, three users of which only two are stored give 2.
            _total +=__deletionAdapterOfUser.handleMultiple(list);
            __db.setTransactionSuccessful();
            // The finally block still runs after this return, so endTransaction commits only after
            // the count has been computed.
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<User> getAll() {
        final String _sql = "SELECT * FROM User";
        // The SQL has no placeholders, so the pooled statement is acquired with zero bind
        // arguments.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indices are looked up by name once, before the loop; getColumnIndexOrThrow
            // throws if any of the seven columns is missing, so no partly filled users are
            // returned.
            final int _cursorIndexOfDevType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "frequent");
            final int _cursorIndexOfToxID = CursorUtil.getColumnIndexOrThrow(_cursor, "toxID");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
            final int _cursorIndexOfIconPath = CursorUtil.getColumnIndexOrThrow(_cursor, "iconPath");
            final int _cursorIndexOfIconTag = CursorUtil.getColumnIndexOrThrow(_cursor, "iconTag");
            // The list is sized from the row count; an empty table gives an empty list, never
            // null.
            final List<User> _result = new ArrayList<User>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final User _item;
                _item = new User();
                _item.devType = _cursor.getInt(_cursorIndexOfDevType);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsTop);
                // Any nonzero value in `frequent` reads back as true.
                _item.isTop = _tmp != 0;
                // getString returns null for a NULL column, so a null field written by insertAll
                // comes back as null.
                _item.toxID = _cursor.getString(_cursorIndexOfToxID);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.signature = _cursor.getString(_cursorIndexOfSignature);
                _item.iconPath = _cursor.getString(_cursorIndexOfIconPath);
                _item.iconTag = _cursor.getString(_cursorIndexOfIconTag);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Both steps are in finally, so the pooled statement is returned even when mapping a
            // row throws; release comes after the last use of _statement.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<User> getFrequentUser() {
        // Returns only the rows whose isTop was true when written, since bind stores true as 1.
        final String _sql = "SELECT * FROM User WHERE frequent = 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfDevType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "frequent");
            final int _cursorIndexOfToxID = CursorUtil.getColumnIndexOrThrow(_cursor, "toxID");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
            final int _cursorIndexOfIconPath = CursorUtil.getColumnIndexOrThrow(_cursor, "iconPath");
            final int _cursorIndexOfIconTag = CursorUtil.getColumnIndexOrThrow(_cursor, "iconTag");
            final List<User> _result = new ArrayList<User>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final User _item;
                _item = new User();
                _item.devType = _cursor.getInt(_cursorIndexOfDevType);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsTop);
                _item.isTop = _tmp != 0;
                _item.toxID = _cursor.getString(_cursorIndexOfToxID);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.signature = _cursor.getString(_cursorIndexOfSignature);
                _item.iconPath = _cursor.getString(_cursorIndexOfIconPath);
                _item.iconTag = _cursor.getString(_cursorIndexOfIconTag);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<User> getCommonUser() {
        // This is the complement of getFrequentUser for rows this DAO wrote; a `frequent` value
        // other than 0 or 1 would appear in getAll but in neither filtered list.
        final String _sql = "SELECT * FROM User WHERE frequent = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfDevType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "frequent");
            final int _cursorIndexOfToxID = CursorUtil.getColumnIndexOrThrow(_cursor, "toxID");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
            final int _cursorIndexOfIconPath = CursorUtil.getColumnIndexOrThrow(_cursor, "iconPath");
            final int _cursorIndexOfIconTag = CursorUtil.getColumnIndexOrThrow(_cursor, "iconTag");
            final List<User> _result = new ArrayList<User>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final User _item;
                _item = new User();
                _item.devType = _cursor.getInt(_cursorIndexOfDevType);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsTop);
                _item.isTop = _tmp != 0;
                _item.toxID = _cursor.getString(_cursorIndexOfToxID);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.signature = _cursor.getString(_cursorIndexOfSignature);
                _item.iconPath = _cursor.getString(_cursorIndexOfIconPath);
                _item.iconTag = _cursor.getString(_cursorIndexOfIconTag);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public User get(final String toxID) {
        final String _sql = "SELECT * FROM User WHERE toxID = ?";
        // One bind argument, for the single ? in the SQL.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null toxID binds NULL, which `toxID = ?` never matches, so get(null) returns null.
        if (toxID == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, toxID);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfDevType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "frequent");
            final int _cursorIndexOfToxID = CursorUtil.getColumnIndexOrThrow(_cursor, "toxID");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
            final int _cursorIndexOfIconPath = CursorUtil.getColumnIndexOrThrow(_cursor, "iconPath");
            final int _cursorIndexOfIconTag = CursorUtil.getColumnIndexOrThrow(_cursor, "iconTag");
            final User _result;
            // Only the first row is read; any further rows with the same toxID are ignored, and no
            // matching row gives null.
            if(_cursor.moveToFirst()) {
                _result = new User();
                _result.devType = _cursor.getInt(_cursorIndexOfDevType);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsTop);
                _result.isTop = _tmp != 0;
                _result.toxID = _cursor.getString(_cursorIndexOfToxID);
                _result.name = _cursor.getString(_cursorIndexOfName);
                _result.signature = _cursor.getString(_cursorIndexOfSignature);
                _result.iconPath = _cursor.getString(_cursorIndexOfIconPath);
                _result.iconTag = _cursor.getString(_cursorIndexOfIconTag);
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
