/*
 * Declares 68 message kinds, from TOX_DONE at ordinal 0 to APP_EXIT at ordinal 67. They are
 * grouped as setup and update events, audio devices and UI, file transfer, friend, audio/video
 * call and group events. Each trailing number records that constant's ordinal.
 */
package com.ixdario.sdk.bean;

/**
 * Description: 消息类型定义
 */

public enum  MsgType {
    /**
     * Ordinals come from declaration order. Inserting, removing or reordering a constant shifts
     * every later ordinal and leaves the trailing numbers wrong.
     */
    TOX_DONE,               // 0
    DHT_CONNECTED,          // 1
    SET_NAME_RESULT,        // 2
    /**
     * This constant and the next have no label: UPDATE_CHECK_RESULT is ordinal 3 and
     * DOWNLOAD_FILE_PROGRESS is 4.
     */
    UPDATE_CHECK_RESULT,
    DOWNLOAD_FILE_PROGRESS,
    DOWNLOAD_FILE_RESULT,   // 5
    APK_FILE_EXISTS,        // 6
    AUDIO_IN_DEVICE,        // 7
    AUDIO_OUT_DEVICE,       // 8
    REDRAW,                 // 9
    TOOLTIP_SHOW,           //10
    SELF_AVATAR_SET,        //11
    UPDATE_TRAY,            //12
    PROFILE_DID_LOAD,       // 13
    FILE_SEND_NEW,          //14
    FILE_INCOMING_NEW,      //15
    FILE_INCOMING_NEW_INLINE,//16
    FILE_INCOMING_NEW_INLINE_DONE, //17
    FILE_INCOMING_ACCEPT,   //18
    FILE_STATUS_UPDATE,     //19
    FILE_STATUS_UPDATE_DATA,//20
    FILE_STATUS_DONE,       //21
    FRIEND_ONLINE,          //22
    FRIEND_NAME,            //23
    FRIEND_STATUS_MESSAGE,  //24
    FRIEND_STATE,           //25
    FRIEND_AVATAR_SET,      //26
    FRIEND_AVATAR_UNSET,    //27
    FRIEND_TYPING,          //28
    FRIEND_MESSAGE,         //29
    FRIEND_MESSAGE_UPDATE,  //30
    FRIEND_INCOMING_REQUEST,//31
    FRIEND_ACCEPT_REQUEST,   //32
    FRIEND_SEND_REQUEST,    //33
    /**
     * This constant has no label: it is ordinal 34, between FRIEND_SEND_REQUEST at 33 and
     * FRIEND_REMOVE at 35.
     */
    FRIEND_ADD_NO_REQ,
    FRIEND_REMOVE,          //35
    AV_CALL_INCOMING,       //36
    AV_CALL_RINGING,        //37
    AV_CALL_ACCEPTED,       //38
    AV_CALL_CONNECTED,      //39
    AV_CALL_DISCONNECTED,   //40
    AV_VIDEO_FRAME,         //41
    AV_INLINE_FRAME,        //42
    AV_CLOSE_WINDOW,        //43
    AV_MEMBER_STATUS,       //44
    AV_IDR_REQUEST,         //45
    AV_VIDEO_SIZE,          //46
    AV_BANDWIDTH_ADJUST,    //47
    AV_SHARE_VIDEO,         //48
    AV_STOP_SHARE_VIDEO,    //49
    /**
     * This constant and the next have no label: AV_SHARE_VIDEO_RESULT is ordinal 50 and
     * AV_MEDIA_CHANGED is 51.
     */
    AV_SHARE_VIDEO_RESULT,
    AV_MEDIA_CHANGED,
    AV_HDMI_DETECT,         //52
    AV_LIVE_PLAYER_COUNT,   //53
    AV_LIVE_BARRAGE,        //54
    AV_NETWORK_STATUS,      //55
    AV_CALL_QUEUE,          //56
    GROUP_ADD,              //57
    GROUP_MESSAGE,          //58
    GROUP_PEER_ADD,         //59
    GROUP_PEER_DEL,         //60
    GROUP_PEER_NAME,        //61
    GROUP_PEER_CHANGE,      //62
    GROUP_TOPIC,            //63
    GROUP_AUDIO_START,      //64
    GROUP_AUDIO_END,        //65
    GROUP_UPDATE,           //66
    /**
     * New constants added after APP_EXIT leave every existing ordinal unchanged.
     */
    APP_EXIT                //67
}
