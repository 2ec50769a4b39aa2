package com.ixdario.sdk.agent;

import android.util.Size;

/**
 * Callbacks delivered by the SDK. When wrapped by AgentProxyFactory.createListenerProxy, each
 * callback is first logged with its method name and arguments and then forwarded unchanged. Any
 * exception thrown by an implementation is caught and logged by ProxyHandler and never reaches the
 * code that fired the callback.
 */
public interface SDKListener {

    /**
     * DHT网络连接状态
     */
    void onConnectDHT(boolean status);

    /**
     * 设置昵称的返回结果
     */
    void onSetNameResult(int state);

    /**
     * APK更新检查结果
     */
    void onCheckUpdate(int ret, int updates, String description);

    /**
     * APK升级文件下载进度
     */
    void onDownloadProgress(int taskId, int progress);

    /**
     * APK升级文件下载完成通知
     */
    void onDownloadFinish(int taskId, boolean ret, String path);

    /**
     * APK文件已存在的通知
     */
    void onApkFileExists(int version, String path);

    /**
     * 有新的好友添加请求
     */
    void onFriendRequest(int requestID, String friendID, String message, String key);

    /**
     * 添加好友结果
     */
    void onAddFriend(String address, String publicName, int requestID, int friendNumber,
                     int errCode, boolean isAdd);

    /**
     * 好友在线状态
     */
    void onFriendOnline(String friendID, int online);

    /**
     * 收到好友消息
     */
    void onFriendMessage(String friendID, int messageID, String message);

    /**
     * 好友昵称更新
     */
    void onFriendName(String friendID, String friendName);

    /**
     * 好友签名更新
     */
    void onFriendSignature(String friendID, String signature);

    /**
     * 收到好友的通话请求
     */
    void onReceiveCallRequest(String friendID, int chatID, int clientID, int audioAvailable,
                              android.util.Size videoSize, String clientEgers);

    /**
     * 好友状态
     */
    void onFriendState(int clientID, int callState);

    /**
     * 控制请求结果
     */
    void onReceiveControlResult(int ret, boolean isAccepted);

    /**
     * 控制结束通知
     */
    void onStopControl(int chatID);

    /**
     * 收到控制请求
     */
    void onReceiveControlRequest(int clientID);

    /**
     * 通话已经建立
     */
    void onCallConnected(int friendNumber, int clientID, android.util.Size size);

    /**
     * 通话已经结束
     */
    void onCallHangup(int friendNumber, int clientID);

    /**
     * 通话期间媒体状态发生改变
     */
    void onCallMediaChanged(int friendNumber, int client, android.util.Size size);

    /**
     * HDMI 检测结果
     */
    void onHDMIDetectResult(boolean result, android.util.Size size);

    /**
     * 发送带宽调整
     */
    void onSendBandwidth(int callIndex, int audio, int videoResolution, int minFPS, int maxFPS);

    /**
     * 发起分享视频
     */
    void onShareVideo(int callIndex, int client, int sharingScreenStatus);

    /**
     * 停止分享视频
     */
    void onStopShareVideo(int callIndex, int client, int reason);

    /**
     * 分享视频的结果
     */
    void onShareVideoResult(int callIndex, int client, boolean isSuccess, boolean isShareScreening);

    /**
     * 会议成员的状态
     */
    void onMeetingMemberStatus(int chatID, int clientID, int receiveStatus, int sendStatus, String selfNickName);

    /**
     * 播放器数量变化
     */
    void onPlayerCount(int callIndex, int count);

    /**
     * 收到弹幕
     */
    void onCallBarrage(int callIndex, String client, String barrage);

    /**
     * 网络状态改变
     */
    void onNetworkStatus(int chatID, int type, int rtt);

    /**
     * 视频大小改变
     */
    void onVideoSizeChanged(int callIndex, int chatID, Size videoSize);

    /**
     * 收到排队通知
     */
    void onCallQueue(String queueJson);

    /**
     * 收到控制端消息
     */
    void onControllerMessage(String friendID, String clientID, String message, int messageType);
}
