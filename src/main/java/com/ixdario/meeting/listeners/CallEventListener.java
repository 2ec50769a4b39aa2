/*
 * Callback contract for call and meeting events; ListenerDispatcher keeps a duplicate-free list of
 * implementers and forwards each SDK call event to every one.
 */
package com.ixdario.meeting.listeners;

import android.util.Size;

public interface CallEventListener {

    void onMemberStatus(int callIndex, int mediaType, int status);

    void onPlayerCount(int callIndex, int count);

    void onShareVideoResult(int callIndex, int friendIndex, boolean accepted, boolean isStatus);

    void onMediaChanged(int callIndex, int friendIndex, Size videoSize);

    void onVideoSizeChanged(int callIndex, int friendIndex, Size videoSize);

    void onShareVideo(int callIndex, int friendIndex, int mediaType);

    void onStopShareVideo(int callIndex, int friendIndex, int mediaType);

    void onNetworkStatus(int callIndex, int friendIndex, int status);

    void onSendBandwidth(int callIndex, int friendIndex, int videoBitRate, int audioLost, int audioDelay);

    void onCallBarrage(int index, String nick, String content);

    void onCallConnected(int callIndex, int friendIndex, Size videoSize);

    /**
     * Called only in box mode while a call listener is registered; otherwise the dispatcher opens
     * the call activity or a notification.
     */
    void onCallRequest(String id, int friendIndex, int devType, int callType, Size videoSize, String nick);

    void onCallQueue(String queueJson);

    /**
     * While any listener is registered, the dispatcher leaves removing the call from CallManager
     * to listeners.
     */
    void onCallHangup(int index, int reason);

    void onHdmiDetect(boolean stream, Size videoSize);
}
