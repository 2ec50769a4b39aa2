package com.ixdario.meeting.display;

import android.view.Surface;

/**
 * 视频图层的监听
 */
public interface VideoSurfaceListener {

    /**
     * Surface 创建后调用
     * @param surface 内部的图层
     * @param viewIndex 当前View的ViewIndex
     * @param callIndex 当前的CallIndex
     * @param videoType 此窗口播放的视频类型
     */
    void onSurfaceAttached(Surface surface, int viewIndex, int callIndex, int videoType);

    /**
     * Surface 销毁时调用
     * @param callIndex 当前的CallIndex
     * @param videoType 此窗口播放的视频类型
     */
    void onSurfaceReleased(int callIndex, int videoType);
}
