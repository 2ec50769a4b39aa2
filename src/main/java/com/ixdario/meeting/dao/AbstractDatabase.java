/*
 * Declares the Room database over User, HistoryCall and FriendRequest. It hands out one
 * process-wide instance with its three DAOs, plus a single background thread that callers queue
 * DAO work on.
 */
package com.ixdario.meeting.dao;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.ixdario.meeting.entries.FriendRequest;
import com.ixdario.meeting.entries.HistoryCall;
import com.ixdario.meeting.entries.User;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's database. Built from the application context of the first getInstance call; later
 * calls may pass any context, or null. DAO work goes through execute, which runs it off the main
 * thread, one task after another in the order given.
 */
@Database(entities = {User.class, HistoryCall.class, FriendRequest.class}, version = 1, exportSchema = false)
public abstract class AbstractDatabase extends RoomDatabase {
    // volatile so the unlocked first check in getInstance sees a fully built instance.
    private static volatile AbstractDatabase instance;

    // One thread per database object; since getInstance keeps a single object, all queued DAO work
    // runs on this thread in submission order.
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "thr-database"));

    public static AbstractDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AbstractDatabase.class) {
                if (instance == null) {
                    // On a version change with no migration, the tables are dropped and recreated,
                    // losing their rows.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AbstractDatabase.class, "meeting.db")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public abstract UserDAO userDAO();

    public abstract HistoryDAO historyDAO();

    public abstract FriendRequestDAO friendRequestDAO();
}
