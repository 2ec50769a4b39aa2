package com.ixdario.meeting.live.bean;

/**
 * @描述: 拉流地址json解析model
 */
public class PlayUrlBean {
    /**
     * 播音员昵称
     */
    public String anchorName = "";
    /**
     * 播放url地址
     */
    public String url = "";
}
