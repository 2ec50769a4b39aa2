/*
 * Embeddable pair of an ID and a name, used twice inside HistoryCall, with toxID defaulting to
 * empty.
 */
package com.ixdario.meeting.entries;

import androidx.annotation.NonNull;

public class Member {
    /**
     * ID
     */
    @NonNull
    public String toxID = "";
    /**
     * 昵称
     */
    public String name;
}
