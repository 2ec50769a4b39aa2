/*
 * Under Robolectric, each method marked @Implementation runs in place of the AgentImpl method of
 * the same signature, so calls stay on the JVM. Most of them pass their arguments to the static
 * NativeCore and return its result unchanged. Several drop arguments on the way (names, passwords,
 * device types, invitation, md5, emoji), and subscribeFriends with subscribe false answers 0
 * without reaching NativeCore. startNetworkCamera always answers true, and setJitterBuffer and
 * setNeighborAddress always report success whatever NativeCore does.
 */
package com.ixdario.nativecore;

import android.os.Environment;
import android.view.Surface;

import com.ixdario.sdk.agent.AgentImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for AgentImpl's natives (libmeeting and the libraries AgentImpl loads): each goes to
 * the simulated core. Natives not listed here (video frames, surfaces, Wi-Fi display) take their
 * input and answer 0.
 */
@Implements(AgentImpl.class)
public class ShadowAgentImpl {

    @Implementation
    protected long initNative(boolean nativeMode, String pkgName, String workDir, String cacheDir, boolean logDebug,
                              boolean deviceTypeHost, boolean logEnable) {
        // The core keeps downloads in the app's external Download folder: <dataDir>/files/Download on
        // a device, wherever the host puts external files here.
        return NativeCore.init(workDir, RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), deviceTypeHost);
    }

    @Implementation
    protected void release(long callHandle) {
        NativeCore.release();
    }

    @Implementation
    protected String getToxID(long handle) {
        return NativeCore.getId();
    }

    @Implementation
    protected int setAlias(long handle, String alias) {
        return NativeCore.setAlias(alias);
    }

    @Implementation
    protected String getAlias(long handle) {
        return NativeCore.getAlias();
    }

    @Implementation
    protected int addFriend(String friendId, String name, String message) {
        return NativeCore.addFriend(friendId, message);
    }

    @Implementation
    protected int addTempFriend(String friendId, String password) {
        return NativeCore.addTempFriend(friendId);
    }

    @Implementation
    protected int acceptFriendRequest(String friendId, String name, int devType) {
        return NativeCore.acceptFriendRequest(friendId, name, devType);
    }

    @Implementation
    protected int rejectFriendRequest(String friendId) {
        return NativeCore.rejectFriendRequest(friendId);
    }

    @Implementation
    protected int removeFriend(String friendId) {
        return NativeCore.removeFriend(friendId);
    }

    @Implementation
    protected int loadFriend(String friendId, String name, int devType) {
        return NativeCore.loadFriend(friendId, name);
    }

    @Implementation
    protected static int subscribeFriends(String friendList, boolean subscribe) {
        return subscribe ? NativeCore.subscribeFriends(friendList) : 0;
    }

    @Implementation
    protected static int sendCallRequest(String peer, int mediaType, int channel, int width, int height, String invitation) {
        return NativeCore.sendCallRequest(peer, mediaType, channel, width, height);
    }

    @Implementation
    protected int acceptCall(int callId, int channel, int width, int height) {
        return NativeCore.acceptCall(callId, channel, width, height);
    }

    @Implementation
    protected int rejectCallNative(int callId, int type) {
        return NativeCore.endCall(callId);
    }

    @Implementation
    protected int hangupCallNative(int callId) {
        return NativeCore.endCall(callId);
    }

    @Implementation
    protected int hangupAllCallNative() {
        return NativeCore.endAllCalls();
    }

    @Implementation
    protected int changeCallMedia(int callId, int width, int height) {
        return NativeCore.changeCallMedia(callId, width, height);
    }

    @Implementation
    protected static int getCallCount() {
        return NativeCore.callCount();
    }

    @Implementation
    protected static int shareVideoCapture(int callId, int width, int height) {
        return NativeCore.shareVideo(callId);
    }

    @Implementation
    protected static boolean startNetworkCamera(boolean hevc, int width, int height, int fps, int bitrate, Surface surface) {
        return true;
    }

    /**
     * Copies the image planes into dst as the encoder takes them: I420 for input type 0, NV12
     * otherwise; a negative height mirrors the picture.
     */
    @Implementation
    protected static void yuvToBuffer(ByteBuffer y, ByteBuffer u, ByteBuffer v, int yPixelStride, int uPixelStride,
                                      int vPixelStride, int yRowStride, int uRowStride, int vRowStride, int width, int height,
                                      ByteBuffer dst, int rotation, int inputType) {
        boolean mirror = height < 0;
        int h = Math.abs(height);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < width; col++) {
                int src = mirror ? width - 1 - col : col;
                dst.put(y.get(row * yRowStride + src * yPixelStride));
            }
        }
        for (int row = 0; row < h / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int src = mirror ? width / 2 - 1 - col : col;
                if (inputType != 0) {
                    dst.put(u.get(row * uRowStride + src * uPixelStride));
                    dst.put(v.get(row * vRowStride + src * vPixelStride));
                }
            }
        }
        if (inputType == 0) {
            for (ByteBuffer plane : new ByteBuffer[]{u, v}) {
                int rowStride = plane == u ? uRowStride : vRowStride;
                int pixelStride = plane == u ? uPixelStride : vPixelStride;
                for (int row = 0; row < h / 2; row++) {
                    for (int col = 0; col < width / 2; col++) {
                        int src = mirror ? width / 2 - 1 - col : col;
                        dst.put(plane.get(row * rowStride + src * pixelStride));
                    }
                }
            }
        }
        dst.flip();
    }

    @Implementation
    protected int checkUpdate(boolean forced) {
        return NativeCore.checkUpdate(forced);
    }

    @Implementation
    protected int ignoreVersion(String versionName, int versionCode) {
        return NativeCore.ignoreVersion(versionName);
    }

    @Implementation
    protected int downloadFile(int fileType, String fileName, String md5) {
        return NativeCore.downloadFile(fileType, fileName);
    }

    @Implementation
    protected int cancelDownloadFile(int fileType) {
        return NativeCore.cancelDownload(fileType);
    }

    @Implementation
    protected int feedback(String path) {
        return NativeCore.feedback(path);
    }

    @Implementation
    protected int sendCommonMessage(int friendType, String target, String text, boolean emoji) {
        return NativeCore.sendCommonMessage(friendType, target, text);
    }

    @Implementation
    protected int setJitterBuffer(int jitterBufferMs) {
        NativeCore.setJitterBuffer(jitterBufferMs);
        return 0;
    }

    @Implementation
    protected boolean setNeighborAddress(String address) {
        NativeCore.setNeighborAddress(address);
        return true;
    }


    @Implementation
    protected String dumpDHTInfo() {
        return NativeCore.dumpDhtInfo();
    }
}
