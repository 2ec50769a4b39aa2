/*
 * Declares the Room queries for HistoryCall rows. getAll returns at most 20 rows sorted by time
 * descending, and get finds one row by both toxID and operator. Inserts replace a row on conflict,
 * and deleteAll reports how many rows it removed.
 */
package com.ixdario.meeting.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.ixdario.meeting.entries.HistoryCall;

import java.util.List;

@Dao
public interface HistoryDAO {
    @Query("SELECT * FROM HistoryCall ORDER BY time DESC limit 20")
    List<HistoryCall> getAll();

    @Query("SELECT * FROM HistoryCall WHERE toxID = :toxID AND operator = :operator")
    HistoryCall get(String toxID, int operator);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(HistoryCall... calls);

    @Delete
    void delete(HistoryCall call);

    @Delete
    int deleteAll(List<HistoryCall> call);
}
