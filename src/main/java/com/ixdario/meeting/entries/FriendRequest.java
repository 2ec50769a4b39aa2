package com.ixdario.meeting.entries;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "FriendRequest")
public class FriendRequest {
    @PrimaryKey(autoGenerate = true)
    public int id = 0;

    public int rid = 0;
    public String toxID;
    public String name;
    public String remark;

    /**
     * Stored in a column named period, so queries must use that name, not validPeriod.
     */
    @ColumnInfo(name = "period")
    public String validPeriod;

    public int type;

    public String time;

    public boolean bActive;
}
