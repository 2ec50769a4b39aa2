/*
 * Runs a bound Android service whose background thread pulls binary messages from native code and
 * turns them into calls on an SDKListener, an AgentImpl and a few singleton managers. Every
 * message lands in one shared direct ByteBuffer. Its first int picks a MsgType by ordinal, and the
 * matching handler reads the remaining fields in order, decoding fixed-width, zero-padded byte
 * fields through the native bytesToString. The thread is created in onCreate but only started by
 * setListener. A client therefore binds, takes the instance from ServiceBinder, calls setAgent and
 * setListener, and only then do messages flow. The loop ends when running turns false, through
 * APP_EXIT or onDestroy, or when the native receiver reports a closed channel.
 */
package com.ixdario.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Size;

import androidx.annotation.NonNull;

import com.ixdario.call.ScreenRecordManager;
import com.ixdario.controller.ControllerManager;
import com.ixdario.sdk.agent.AgentImpl;
import com.ixdario.sdk.agent.SDKListener;
import com.ixdario.sdk.bean.MsgType;
import com.ixdario.sdk.notify.NotificationSounds;
import com.ixdario.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class MessageService extends Service {
    private static final String TAG = "MessageService";
    /**
     * Volatile because onDestroy writes it from the service's calling thread while the JNI-MSG
     * loop reads it; APP_EXIT writes it from the loop itself.
     */
    private volatile boolean running = true;
    private final ServiceBinder binder = new ServiceBinder();
    private SDKListener listener;
    /**
     * Created in onCreate and started in setListener, so setListener must not run before onCreate.
     */
    private Thread workerThread;
    private AgentImpl agent;

    /**
     * Implemented in native code; most callers pass an array one byte longer than the field they
     * copied, with that last byte left zero, so the text is terminated.
     */
    private static native String bytesToString(byte[] data);

    @Override
    public void onCreate() {
        super.onCreate();
        Log.debug(TAG, "onCreate");
        // The 2060-byte direct buffer is allocated once and reused for every message, so each
        // handler must finish reading before the next receive. Native byte order lets getInt read
        // ints in the layout native code wrote them.
        ByteBuffer buffer = ByteBuffer.allocateDirect(2060).order(ByteOrder.nativeOrder());
        workerThread = new Thread(() -> {
            int result = 0;
            // the native receiver returns -9 when the message channel is closed
            while (running && result != -9) {
                // clear() resets the position to 0, so the type int is read from the start of the
                // buffer and each handler continues from where the previous get stopped.
                buffer.clear();
                result = receiveMessage(buffer);
                // Only 0 means a message was delivered; any other result except -9 just loops and
                // calls the receiver again.
                if (result == 0) {
                    int type = buffer.getInt();
                    dispatchMessage(type, buffer);
                }
            }
            Log.warn(TAG, "Message thread exit");
        }, "JNI-MSG");
    }

    /**
     * Handlers for HDMI detection, share-video results, window closing, bandwidth, IDR requests
     * and accepted calls dereference agent, so this must be set before those messages can arrive.
     */
    public void setAgent(AgentImpl agent) {
        this.agent = agent;
    }

    private void dispatchMessage(int type, ByteBuffer buffer) {
        // The wire type is an ordinal into MsgType.values(), so the enum's declaration order must
        // match the numbering used by native code. For example, type 2 selects the third constant.
        MsgType[] types = MsgType.values();
        // Negative or too-large types are logged and dropped without touching the buffer further.
        if (type < 0 || type >= types.length) {
            Log.warn(TAG, "parseMessage: unknown cmd = %d", type);
            return;
        }
        MsgType message = types[type];
        Log.debug(TAG, "####################################");
        Log.debug(TAG, "parseMessage: cmd = %s[%d]", message.name(), type);
        switch (message) {
            // Both types share the same payload, a call id followed by a single connection byte.
            case TOX_DONE:
            case DHT_CONNECTED:
                handleDhtConnected(buffer);
                break;

            case SET_NAME_RESULT:
                handleSetNameResult(buffer);
                break;

            case UPDATE_CHECK_RESULT:
                handleUpdateCheckResult(buffer);
                break;

            case DOWNLOAD_FILE_PROGRESS:
                handleDownloadProgress(buffer);
                break;

            case DOWNLOAD_FILE_RESULT:
                handleDownloadResult(buffer);
                break;

            case FRIEND_STATUS_MESSAGE:
                handleFriendStatusMessage(buffer);
                break;

            case APK_FILE_EXISTS:
                handleApkFileExists(buffer);
                break;

            case FRIEND_ADD_NO_REQ:
            case FRIEND_ACCEPT_REQUEST:
            case FRIEND_SEND_REQUEST:
                // The same payload layout serves all three request types; only
                // FRIEND_ACCEPT_REQUEST is reported with isFriend set to true.
                handleAddFriend(buffer, message == MsgType.FRIEND_ACCEPT_REQUEST);
                break;

            case FRIEND_ONLINE:
                handleFriendOnline(buffer);
                break;

            case FRIEND_INCOMING_REQUEST:
                handleFriendRequest(buffer);
                break;

            case FRIEND_NAME:
                handleFriendName(buffer);
                break;

            case FRIEND_STATE:
                handleFriendState(buffer);
                break;

            case AV_CALL_RINGING:
                // No payload is read for a ringing notice; it only plays the chat ring.
                NotificationSounds.getInstance().playChatRing();
                break;

            case AV_CALL_INCOMING:
                handleReceiveCall(buffer);
                break;

            case AV_CALL_ACCEPTED:
            case AV_CALL_CONNECTED:
                handleCallAccepted(buffer);
                break;

            case AV_CALL_DISCONNECTED:
                handleCallHangup(buffer);
                break;

            case AV_MEMBER_STATUS:
                handleMemberStatus(buffer);
                break;

            case AV_IDR_REQUEST:
                handleIdrRequest(buffer);
                break;

            case AV_VIDEO_SIZE:
                handleVideoSize(buffer);
                break;

            case AV_BANDWIDTH_ADJUST:
                handleBandwidthAdjust(buffer);
                break;

            case AV_SHARE_VIDEO:
                handleShareVideo(buffer);
                break;

            case AV_STOP_SHARE_VIDEO:
                handleStopShareVideo(buffer);
                break;

            case AV_CLOSE_WINDOW:
                closeVideoWindow();
                break;

            case AV_SHARE_VIDEO_RESULT:
                handleShareVideoResult(buffer);
                break;

            case AV_MEDIA_CHANGED:
                handleMediaChanged(buffer);
                break;

            case AV_LIVE_PLAYER_COUNT:
                handlePlayerCount(buffer);
                break;

            case AV_LIVE_BARRAGE:
                handleLiveBarrage(buffer);
                break;

            case AV_HDMI_DETECT:
                handleHdmiDetect(buffer);
                break;

            case AV_NETWORK_STATUS:
                handleNetworkStatus(buffer);
                break;

            case FRIEND_MESSAGE:
                handleFriendMessage(buffer);
                break;

            case AV_CALL_QUEUE:
                handleCallQueue(buffer);
                break;

            case APP_EXIT:
                // The loop checks running after this dispatch returns, so the thread exits right
                // after the current message.
                running = false;
                break;

            default:
                break;
        }
        Log.debug(TAG, "####################################");
    }

    /**
     * Payload: call id, then a 40-byte queue id.
     */
    private void handleCallQueue(ByteBuffer data) {
        int callId = data.getInt();
        // Sized 41 so the 40 copied bytes are followed by the zero terminator written below.
        byte[] queue = new byte[41];
        data.get(queue, 0, 40);
        queue[40] = 0;
        String queueToxId = bytesToString(queue);
        listener.onCallQueue(queueToxId);
    }

    /**
     * Payload: call id, message type, payload length, 40-byte peer id, then dataLen bytes of text.
     */
    private void handleFriendMessage(ByteBuffer buffer) {
        int callId = buffer.getInt();
        int type = buffer.getInt();
        int dataLen = buffer.getInt();
        byte[] peer = new byte[41];
        buffer.get(peer, 0, 40);
        peer[40] = 0;
        String friendID = bytesToString(peer);
        // The length is checked against the bytes left after the peer id. A negative or oversized
        // length is rejected before the array is allocated.
        if (dataLen < 0 || dataLen > buffer.remaining()) {
            Log.warn(TAG, "onFriendMessage: invalid length = %d", dataLen);
            return;
        }
        byte[] bytes = new byte[dataLen + 1];
        buffer.get(bytes, 0, dataLen);
        bytes[dataLen] = 0;
        String message = bytesToString(bytes);
        // Type 1 messages with text go to ControllerManager instead of the listener; every other
        // case, including empty type-1 text, reaches onFriendMessage.
        if (type == 1 && !TextUtils.isEmpty(message)) {
            ControllerManager.getInstance().handleMessage(message);
            return;
        }
        listener.onFriendMessage(friendID, type, message);
    }

    private void handleNetworkStatus(ByteBuffer data) {
        int callId = data.getInt();
        int status = data.getInt();
        int tx = data.getInt();
        int rx = data.getInt();

        listener.onNetworkStatus(status, tx, rx);
    }

    /**
     * Payload: call id, friend id, length, then text in the form "skin;text".
     */
    private void handleLiveBarrage(ByteBuffer data) {
        int callId = data.getInt();
        int friendId = data.getInt();
        int msgLen = data.getInt();
        if (msgLen < 0 || msgLen > data.remaining()) {
            Log.warn(TAG, "onCallBarrage: invalid length = %d", msgLen);
            return;
        }
        byte[] msg = new byte[msgLen + 1];
        data.get(msg, 0, msgLen);
        msg[msgLen] = 0;
        String message = bytesToString(msg);
        // The split is on the first ';' and requires idx greater than 0. For example, "red;hi"
        // gives skin "red" and text "hi". Text with no ';' or starting with ';' is dropped
        // silently.
        int idx = message.indexOf(';');
        if (idx > 0) {
            String skin = message.substring(0, idx);
            String text = message.substring(idx + 1);
            listener.onCallBarrage(friendId, skin, text);
        }
    }

    private void handlePlayerCount(ByteBuffer data) {
        int callId = data.getInt();
        int friendId = data.getInt();
        int count = data.getInt();

        listener.onPlayerCount(friendId, count);
    }

    /**
     * Payload: call id, update id, result code, then a 255-byte path; only result 1 counts as
     * success.
     */
    private void handleDownloadResult(ByteBuffer data) {
        int callId = data.getInt();
        int updateId = data.getInt();
        int result = data.getInt();
        byte[] path = new byte[256];
        // Index 255 stays zero because only 255 bytes are copied, keeping the path terminated.
        path[255] = 0;
        data.get(path, 0, 255);
        String filePath = bytesToString(path);
        listener.onDownloadFinish(updateId, result == 1, filePath);
    }

    private void handleApkFileExists(ByteBuffer data) {
        int callId = data.getInt();
        int updateId = data.getInt();
        byte[] path = new byte[256];
        path[255] = 0;
        data.get(path, 0, 255);
        String filePath = bytesToString(path);
        listener.onApkFileExists(updateId, filePath);
    }

    /**
     * Payload: call id, total count, number of entries, then that many 102-byte entries of a
     * 4-byte int and three text fields of 32, 32 and 34 bytes.
     */
    private void handleUpdateCheckResult(ByteBuffer data) {
        int callId = data.getInt();
        int count = data.getInt();
        int updates = data.getInt();
        // Each entry takes 4 + 32 + 32 + 34 = 102 bytes. With 1020 bytes remaining, at most 10
        // entries pass; a larger count is rejected before any entry is read.
        if (updates > data.remaining() / (Integer.BYTES + 32 + 32 + 34)) {
            Log.warn(TAG, "onCheckUpdate: invalid update count = %d", updates);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < updates; i++) {
            sb.append(data.getInt());
            sb.append(":");
            byte[] bytes = new byte[35];
            data.get(bytes, 0, 32);
            sb.append(bytesToString(bytes));
            sb.append(":");
            // The array is zeroed once per entry. The third field overwrites the first 34 bytes,
            // so index 34 stays zero as its terminator.
            Arrays.fill(bytes, (byte) 0);
            data.get(bytes, 0, 32);
            sb.append(bytesToString(bytes));
            sb.append(":");
            data.get(bytes, 0, 34);
            sb.append(bytesToString(bytes));
            // Entries are joined as "int:text:text:text" separated by ';', with no trailing
            // separator after the last one.
            if (i != updates - 1) {
                sb.append(";");
            }
        }
        listener.onCheckUpdate(count, updates, sb.toString());
    }

    private void handleDownloadProgress(ByteBuffer data) {
        int callId = data.getInt();
        int count = data.getInt();
        int prog = data.getInt();

        listener.onDownloadProgress(count, prog);
    }

    /**
     * Payload: call id, plugged-in flag (1 means in), then a 64-byte resolution string.
     */
    private void handleHdmiDetect(ByteBuffer data) {
        int callId = data.getInt();
        boolean isIn = data.getInt() == 1;
        byte[] resolution = new byte[65];
        data.get(resolution, 0, 64);
        String res = bytesToString(resolution);
        Size size = null;
        try {
            if (isIn) {
                // The size is the text before the first 'P', or before 'p' if there is no 'P'. For
                // example, "1920x1080P60" cuts at index 9 to "1920x1080", which Size.parseSize
                // turns into 1920x1080. Parse failures are logged and leave size null.
                int idx = res.indexOf('P');
                if (idx < 0) {
                    idx = res.indexOf('p');
                }
                if (idx > 0) {
                    size = Size.parseSize(res.substring(0, idx));
                }
            }
        } catch (NullPointerException | NumberFormatException e) {
            Log.logException(e);
        }
        // The agent's local preview follows the HDMI state even when the resolution could not be
        // parsed.
        agent.setLocalPreviewActive(isIn);
        listener.onHDMIDetectResult(isIn, size);
    }

    private void handleSetNameResult(ByteBuffer data) {
        int callId = data.getInt();
        int friendId = data.getInt();

        listener.onSetNameResult(friendId);
    }

    private void handleMediaChanged(ByteBuffer data) {
        int callId = data.getInt();
        int friendID = data.getInt();
        int index = data.getInt();
        int mediaType = data.getInt();
        int w = data.getInt();
        int h = data.getInt();
        Size size = new Size(w, h);

        listener.onCallMediaChanged(friendID, mediaType, size);
    }

    private void handleShareVideoResult(ByteBuffer data) {
        int callId = data.getInt();
        int friendId = data.getInt();
        int quality = data.getInt();
        // A result int of 0 means success; any non-zero remote int marks the share as remote.
        boolean result = data.getInt() == 0;
        boolean remote = data.getInt() != 0;
        // Only logs; the listener is still notified with the same values.
        if (result && !remote && agent.getCameraState() != 0) {
            Log.warn(TAG, "onShareVideoResult error, maybe is wifi display share");
        }
        listener.onShareVideoResult(friendId, quality, result, remote);
    }

    private void closeVideoWindow() {
        agent.startMediaCapture();
    }

    private void handleStopShareVideo(ByteBuffer data) {
        int callId = data.getInt();
        int friendId = data.getInt();
        int color = data.getInt();
        int quality = data.getInt();
        listener.onStopShareVideo(friendId, color, quality);
    }

    private void handleShareVideo(ByteBuffer data) {
        int callId = data.getInt();
        int friendId = data.getInt();
        int color = data.getInt();
        int quality = data.getInt();
        listener.onShareVideo(friendId, color, quality);
    }

    /**
     * Payload: call id, call index, stream index, width, height, bitrate and fps.
     */
    private void handleBandwidthAdjust(ByteBuffer data) {
        int callId = data.getInt();
        int callIndex = data.getInt();
        int index = data.getInt();
        int width = data.getInt();
        int height = data.getInt();
        int bitrate = data.getInt();
        int fps = data.getInt();
        Log.warn(TAG, "onBandwidthAdjust: callIndex = %d, index = %d, size:%dx%d, bitrate = %d, fps = %d", callIndex, index, width, height, bitrate, fps);
        if (ScreenRecordManager.getInstance().getCallId() > 0) {
            // Screen recording is retuned only while ScreenRecordManager reports a positive call
            // id.
            ScreenRecordManager.getInstance().setRecordRegion(width, height, Math.max(bitrate, 384 * 1024), fps);
        }
        // Recorder and agent get a bitrate floor of 384 * 1024 = 393216. For example, 200000
        // becomes 393216 here, while the listener below still receives the raw 200000.
        agent.setVideoParams(index, width, height, Math.max(bitrate, 384 * 1024), fps);
        listener.onSendBandwidth(index, width, height, bitrate, fps);
    }

    private void handleVideoSize(ByteBuffer data) {
        int callId = data.getInt();
        int friendId = data.getInt();
        int index = data.getInt();
        int w = data.getInt();
        int h = data.getInt();
        Size size = new Size(w, h);

        listener.onVideoSizeChanged(friendId, index, size);
    }

    /**
     * Payload: call id, friend id, stream index and media type; friend id and media type are
     * passed to the agent.
     */
    private void handleIdrRequest(ByteBuffer data) {
        int callId = data.getInt();
        int friendId = data.getInt();
        int index = data.getInt();
        int mediaType = data.getInt();

        agent.onVideoSizeChanged(friendId, mediaType);
    }

    private void handleFriendStatusMessage(ByteBuffer data) {
    }

    private void handleFriendState(ByteBuffer data) {
        int callId = data.getInt();
        int friendId = data.getInt();
        int status = data.getInt();

        listener.onFriendState(friendId, status);
    }

    /**
     * Payload: call id, friend, index, status and media type, followed by a 40-byte id unless
     * status is 3.
     */
    private void handleMemberStatus(ByteBuffer data) {
        int callId = data.getInt();
        int friend = data.getInt();
        int index = data.getInt();
        int status = data.getInt();
        int mediaType = data.getInt();
        String toxID = "";
        // With status 3 no id field is read and toxID stays empty, so the listener receives "".
        if (status != 3) {
            byte[] bytes = new byte[41];
            data.get(bytes, 0, 40);
            bytes[40] = 0;
            toxID = bytesToString(bytes);
        }
        Log.debug(TAG, "onMemberStatus: friend = %d, status = %d, mediaType = %d, toxID = %s", friend, status, mediaType, toxID);

        listener.onMeetingMemberStatus(friend, index, mediaType, status, toxID);
    }

    private void handleFriendName(ByteBuffer data) {
        int callId = data.getInt();
        int friendId = data.getInt();
        byte[] bytes = new byte[64];
        // Copies at most the bytes still remaining, so a short payload does not cause a
        // BufferUnderflowException.
        data.get(bytes, 0, Math.min(data.remaining(), 64));
        String name = bytesToString(bytes);
    }

    /**
     * Payload: call id, a 2-byte protocol value, then fixed 40-, 64- and 512-byte fields for id,
     * name and message.
     */
    private void handleFriendRequest(ByteBuffer data) {
        int callId = data.getInt();
        short protocol = data.getShort();
        byte[] idArr = new byte[41];
        byte[] nameArr = new byte[65];
        byte[] msgArr = new byte[513];
        data.get(idArr, 0, 40);
        data.get(nameArr, 0, 64);
        data.get(msgArr, 0, 512);
        idArr[40] = 0;
        nameArr[64] = 0;
        msgArr[512] = 0;
        String id = bytesToString(idArr);
        String name = bytesToString(nameArr);
        String msg = bytesToString(msgArr);

        // The listener is called before the chat sound plays.
        listener.onFriendRequest(protocol, id, name, msg);
        NotificationSounds.getInstance().playChatSound();
    }

    /**
     * Payload: call id, status, 40-byte id, 64-byte name.
     */
    private void handleFriendOnline(ByteBuffer data) {
        int callId = data.getInt();
        int status = data.getInt();
        byte[] idArr = new byte[41];
        byte[] nameArr = new byte[65];
        data.get(idArr, 0, 40);
        data.get(nameArr, 0, 64);
        idArr[40] = 0;
        nameArr[64] = 0;
        String id = bytesToString(idArr);
        String name = bytesToString(nameArr);
        listener.onFriendOnline(id, status);
        // The name callback fires only when the decoded name is non-empty; the online callback
        // always fires.
        if (!TextUtils.isEmpty(name)) {
            listener.onFriendName(id, name);
        }
    }

    /**
     * Payload: call id, friend id, status, device id, 40-byte id and 64-byte name.
     */
    private void handleAddFriend(ByteBuffer data, boolean isFriend) {
        int callId = data.getInt();
        int friendId = data.getInt();
        int status = data.getInt();
        int deviceId = data.getInt();
        byte[] idArr = new byte[41];
        byte[] nameArr = new byte[65];
        data.get(idArr, 0, 40);
        data.get(nameArr, 0, 64);
        idArr[40] = 0;
        nameArr[64] = 0;
        String toxId = bytesToString(idArr);
        String name = bytesToString(nameArr);
        Log.debug(TAG, "onAddFriend, ID = %s, name = %s, result = %d, code = %d", toxId, name, friendId, status);
        listener.onAddFriend(toxId, name, deviceId, friendId, status, isFriend);
    }

    private void handleDhtConnected(ByteBuffer data) {
        int callId = data.getInt();
        // The connection flag is a single byte, not an int like most other flags here.
        boolean connected = data.get() != 0;
        listener.onConnectDHT(connected);
    }

    private void handleCallHangup(ByteBuffer data) {
        int callId = data.getInt();
        int friendId = data.getInt();
        int reason = data.getInt();
        Log.debug(TAG, "onCallHangup: index = %d, code = %d", friendId, reason);
        // Both rings stop on every hangup, whatever the reason.
        NotificationSounds.getInstance().stopIncomingRing();
        NotificationSounds.getInstance().stopChatRing();
        // Reason 9 skips the system ring and, in the else branch, the listener callback as well.
        if (reason != 9) {
            NotificationSounds.getInstance().playSystemRing();
        }
        // A hangup for the screen-recording call stops the recording and is never reported to the
        // listener.
        if (friendId == ScreenRecordManager.getInstance().getCallId()) {
            ScreenRecordManager.getInstance().stopRecord();
        } else if (reason != 9) {
            listener.onCallHangup(friendId, reason);
        }
    }

    /**
     * Payload: call id, friend id, index, media type, width, height, then a 40-byte id.
     */
    private void handleCallAccepted(ByteBuffer data) {
        int callId = data.getInt();
        int friendId = data.getInt();
        int index = data.getInt();
        int mediaType = data.getInt();
        int w = data.getInt();
        int h = data.getInt();

        byte[] idArr = new byte[41];
        data.get(idArr, 0, 40);
        idArr[40] = 0;
        String toxId = bytesToString(idArr);
        Log.debug(TAG, "onCallAccepted: index = %s, mediaType = %d, width = %d, height = %d", toxId, mediaType, w, h);
        NotificationSounds.getInstance().stopChatRing();
        // For the screen-recording call the recorder is given the peer id; the listener is
        // notified in every case.
        if (friendId == ScreenRecordManager.getInstance().getCallId()) {
            ScreenRecordManager.getInstance().onSessionEnded(toxId);
        }
        Size size = new Size(w, h);
        listener.onCallConnected(friendId, mediaType, size);
        agent.getCameraState();
    }

    /**
     * Fills buffer with one message and returns 0 on success; -9 ends the read loop.
     */
    private native int receiveMessage(ByteBuffer buffer);

    /**
     * Payload: call id, friend id, index, media type, width, height, then a 40-byte id.
     */
    private void handleReceiveCall(ByteBuffer data) {
        int callId = data.getInt();
        int friendId = data.getInt();
        int index = data.getInt();
        int mediaType = data.getInt();
        int width = data.getInt();
        int height = data.getInt();

        byte[] bytes = new byte[41];
        data.get(bytes, 0, 40);
        bytes[40] = 0;
        String toxId = bytesToString(bytes);
        Log.debug(TAG, "onReceiveCall: id = %s, mediaType = %d, width = %d, height = %d", toxId, mediaType, width, height);
        Size size = new Size(width, height);
        // The incoming ring plays only when AgentImpl reports exactly one call; the listener is
        // always notified.
        if (AgentImpl.getCallCount() == 1) {
            NotificationSounds.getInstance().playIncomingRing();
        }
        listener.onReceiveCallRequest(toxId, friendId, index, mediaType, size, "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loop at its next check. A thread blocked inside receiveMessage keeps running
        // until that call returns.
        running = false;
        workerThread = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setListener(@NonNull SDKListener listener) {
        this.listener = listener;
        // Starts the thread only if it is not alive. setDaemon must come before start, and a
        // thread that already ran and exited makes start throw IllegalThreadStateException, which
        // is caught and logged.
        if (!workerThread.isAlive()) {
            try {
                workerThread.setDaemon(true);
                workerThread.start();
            } catch (IllegalThreadStateException | SecurityException e) {
                Log.logException(e);
            }
        }
    }

    /**
     * Returned from onBind so that clients in the same process can reach the service instance
     * directly and call setAgent and setListener.
     */
    public class ServiceBinder extends Binder {
        public MessageService getService() {
            return MessageService.this;
        }
    }
}
