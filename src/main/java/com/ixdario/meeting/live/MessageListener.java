/*
 * Single-method callback that receives a message string.
 */
package com.ixdario.meeting.live;

public interface MessageListener {
    void onMessage(String message);
}
