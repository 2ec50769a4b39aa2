/*
 * Declares Room access to User rows, split on the frequent column. getCommonUser returns rows
 * where it is 0, getFrequentUser returns rows where it is 1, and getAll returns every row,
 * including any with another value. Inserts replace on conflict, and deleteAll returns the count
 * removed.
 */
package com.ixdario.meeting.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.ixdario.meeting.entries.User;

import java.util.List;

@Dao
public interface UserDAO {
    @Query("SELECT * FROM User WHERE frequent = 0")
    List<User> getCommonUser();

    @Query("SELECT * FROM User WHERE frequent = 1")
    List<User> getFrequentUser();

    @Query("SELECT * FROM User")
    List<User> getAll();

    @Query("SELECT * FROM User WHERE toxID = :toxID")
    User get(String toxID);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(User... users);

    @Delete
    void delete(User user);

    @Delete
    int deleteAll(List<User> user);
}
