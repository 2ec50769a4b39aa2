/*
 * Room entity for one history entry linked to a User through toxID, so deleting that User deletes
 * its entries through the cascading foreign key. The toxID index supports that link, and the
 * unique index on id mirrors the primary key.
 */
package com.ixdario.meeting.entries;

import androidx.annotation.NonNull;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "HistoryCall",
        indices = {@Index(value = "id", unique = true), @Index("toxID")},
        foreignKeys = @ForeignKey(
                entity = User.class,
                parentColumns = {"toxID"},
                childColumns = {"toxID"},
                onDelete = ForeignKey.CASCADE
        )
)
public class HistoryCall {

    // Values stored in operator to say which kind of entry this is.
    @Ignore
    public final static int OPERATOR_CALL = 0;
    @Ignore
    public final static int OPERATOR_SCREEN = 1;
    @Ignore
    public final static int OPERATOR_CONTROL = 2;
    @Ignore
    public final static int OPERATOR_FRIEND = 3;

    @PrimaryKey(autoGenerate = true)
    public int id;
    @NonNull
    public String toxID = "";
    public String name;
    public String time;
    public int operator;
    // The two embedded Members get column prefixes 1_ and 2_ so that their toxID and name columns
    // do not collide in one table.
    @Embedded(prefix = "1_")
    public Member member;
    @Embedded(prefix = "2_")
    public Member member2;

    // Room builds instances through this no-argument constructor.
    public HistoryCall() {
    }

}
