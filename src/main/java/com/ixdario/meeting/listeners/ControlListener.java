/*
 * Receives remote-control requests, results, stops and controller messages, relayed unchanged by
 * ListenerDispatcher.
 */
package com.ixdario.meeting.listeners;

public interface ControlListener {

    void onControlRequest(int friendIndex);

    void onControlResult(int friendIndex, boolean accepted);

    void onStopControl(int friendIndex);

    void onControllerMessage(String friendId, String cookie, String message, int length);
}
