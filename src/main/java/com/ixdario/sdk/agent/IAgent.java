/*
 * Declares the SDK agent contract that AgentImpl implements, grouped into setup, settings,
 * friends, calls, screen and video sharing, data, wireless display, debugging and UI surface
 * handling. Its int results follow AgentImpl's convention: 0 for success, and negative codes such
 * as -1 for rejected arguments or -100 when the media service is not bound.
 */
package com.ixdario.sdk.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixdario.call.ScreenRecordListener;

import java.util.List;

public interface IAgent {

    /** SDK 初始相关 */

    int init(@NonNull final Context context, @NonNull final AgentConfig config);

    /**
     * True once init has returned, even while native setup is still running in the background.
     */
    boolean isInit();

    int initCamera(Context context);

    void printVersionInfo();

    /**
     * Undoes init; after it, a fresh init runs native setup again.
     */
    int deInit();

    /** SDK 设置相关 */

    void setAgentListener(@NonNull SDKListener agentListener);

    void enableHEVC(boolean useHEVC, boolean useShortTerm);

    boolean setNeighborAddress(String address);

    /** 好友相关 */

    int addFriend(String phoneNumber, String friendID, String request);

    int addTempFriend(String friendID, String phoneNumber);

    int acceptFriendRequest(final String friendID, final String nickname, final int autoTemp);

    int rejectFriendRequest(String friendID);

    int subscribeAllFriends(boolean subscribe);

    /**
     * The IDs are joined with ';' before reaching native, and a null or empty list returns 0.
     */
    int subscribeFriends(List<String> friendIDList, boolean subscribe);

    int loadFriend(String phoneNumber, String friendID, int autoTemp);

    int removeFriend(String friendID);

    /** 通话相关 */

    int sendCallRequest(String address, int mediaType, int channel, Size resolution, String phoneNumber);

    /**
     * A resolution is required when channel has the video bit 2; otherwise a null resolution is
     * sent as 0x0.
     */
    int acceptCall(int callID, int channel, Size resolution);

    int rejectCall(int callID, int type);

    int hangupCall(int callID);

    int hangupAllCall();

    int changeCallMedia(int callID, Size resolution);

    int removeCallWindow(final int callID, final int channel, boolean disableAudio);

    int setCallVideoView(int callID, int channel, @NonNull Surface surface, boolean primary);

    int changeCallWindow(int callID, int channel, SurfaceView view);

    /** 视频共享相关 */

    int shareScreen(Activity application, String peerID, boolean includeAudio, ScreenRecordListener listener);

    int onActivityResult(Activity application, int requestCode, int resultCode, Intent data);

    int stopRecordScreen();

    /**
     * AgentImpl uses the first argument as the call ID passed to native capture.
     */
    int sendShareVideo(int cameraId, boolean share);

    /** 数据通道相关 */

    int sendCommonMessage(int friendType, String targetId, String messageText, boolean isCutEmoji);

    int sendSessionMessage(int sessionType, int msgType, String data, int length);

    int downloadFile(int type, String downloadUrl, String downloadPath);

    int cancelDownloadFile(int type);

    int checkUpdate(boolean isForce);

    int ignoreVersion(String date, int type);

    int feedback(String content);

    /** 投屏相关 */

    int startWifiDisplayVideo(boolean useHardwareCodec, int density, int width, Surface surface);

    int startWifiDisplayAudio(boolean isUseVPU, int sampleRate, int channels, int bitRate);

    int changeWifiDisplayVolume(int targetVolume);

    int setupWifiDisplay(boolean isChatGroup);

    int closeWifiDisplay(boolean isKeepPresentation);

    /** 调试相关 */

    String dumpDHTInfo();

    int wakeupDHT();

    int setJitterBuffer(int jitterBufferMs);

    int runOnBackground(boolean isForeground);

    /** 上层UI相关 */

    int changeCamera();

    int openLocalCamera(final int macro, @NonNull final Size previewSize, @NonNull SurfaceView view, int jpegWidth, int jpegHeight, boolean useHEVC);

    /**
     * In AgentImpl, closing with macro 0 while the local view is inactive and retainSurface is
     * true does nothing.
     */
    int closeLocalCamera(final int macro, final boolean retainSurface);

    int switchLocalSurface(int divId, int surfaceId, SurfaceView view);

    int switchSurface(int unused, int divId, int surfaceId, int flag, Surface surface);

    int saveWifiDisplayView(SurfaceView wifiDisplayView);

    int changeCameraView(int macro, SurfaceView view);

    @NonNull
    String getToxID();

    @Nullable
    String getAlias();

    int setAlias(String nickname);
}
