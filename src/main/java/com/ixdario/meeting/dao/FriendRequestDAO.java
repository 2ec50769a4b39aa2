/*
 * Room queries over the FriendRequest table: reads, inserts that overwrite on an existing id, and
 * deletes by id.
 */
package com.ixdario.meeting.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.ixdario.meeting.entries.FriendRequest;

import java.util.List;

@Dao
public interface FriendRequestDAO {
    /**
     * No ORDER BY, so which 20 rows come back is up to SQLite.
     */
    @Query("SELECT * FROM FriendRequest limit 20")
    List<FriendRequest> getAll();

    /**
     * toxID is not unique in this table, so with several matches only one row is returned, and
     * with none the result is null.
     */
    @Query("SELECT * FROM FriendRequest WHERE toxID = :toxId")
    FriendRequest get(String toxId);

    /**
     * REPLACE: a request whose id already exists overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(FriendRequest... requests);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FriendRequest request);

    /**
     * Rows are matched by primary key id only.
     */
    @Delete
    void delete(FriendRequest friendRequest);

    @Delete
    void deleteAll(List<FriendRequest> requests);
}
