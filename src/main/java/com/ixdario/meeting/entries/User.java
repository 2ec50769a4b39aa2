/*
 * Room entity for a contact, keyed by toxID. Only devType, toxID, name, signature, the two icon
 * fields and isTop are stored, while status, online, the pinyin and sort fields, selected and
 * index are runtime-only. compareTo sorts online users first and then by sortKey, and devType
 * picks between box and mobile icons.
 */
package com.ixdario.meeting.entries;

import android.annotation.SuppressLint;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;

import com.ixdario.common.pinyin.PinyinSentence;
import com.ixdario.meeting.R;

/**
 * 用户实体类
 */
@Entity(tableName = "User", primaryKeys = {"toxID"})
public class User implements Comparable<User> {

    // Stored in the column type with default 0; 0 selects the box icons and any other value
    // selects the mobile icons.
    @ColumnInfo(defaultValue = "0", name = "type")
    public int devType;

    @NonNull
    public String toxID = "";

    public String name;

    public String signature;

    public String iconPath;

    public String iconTag;

    @Ignore
    public int status;

    @Ignore
    public boolean online;


    @Ignore
    public PinyinSentence pinyinSearchUnit;

    @Ignore
    public String sortKey = "";

    @Ignore
    public boolean selected;

    @Ignore
    public int index;

    // Stored in the column frequent with default 0.
    @ColumnInfo(defaultValue = "0", name = "frequent")
    public boolean isTop;

    // Sets every stored string field to empty so that none start as null; sortKey is already empty
    // from its initializer.
    public User() {
        iconPath = "";
        iconTag = "";
        name = "";
        signature = "";
        toxID = "";
    }

    @SuppressLint("DefaultLocale")
    @Override
    @NonNull
    public String toString() {
        return String.format("User[name = %s, sortKey = %s, toxID = %s, status = %s, index = %d, online = %s]", name, sortKey, toxID, status, index, online);
    }

    // Two users with the same online state compare by sortKey, ignoring case, so both keys must be
    // non-null; otherwise the online one sorts first, e.g. online against offline returns -1.
    @Override
    public int compareTo(User user) {
        if (online && user.online) {
            return sortKey.compareToIgnoreCase(user.sortKey);
        }

        if (!online && !user.online) {
            return sortKey.compareToIgnoreCase(user.sortKey);
        }

        return online ? -1 : 1;
    }

    @DrawableRes
    public int getIconRes() {
        return devType == 0 ? R.drawable.ic_box_icon : R.drawable.ic_mobile_icon;
    }

    @DrawableRes
    public int getOfflineIconRes() {
        return devType == 0 ? R.drawable.ic_box_icon_offline : R.drawable.ic_mobile_icon_offline;
    }
}
