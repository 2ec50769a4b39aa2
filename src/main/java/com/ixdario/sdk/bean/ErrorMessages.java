/*
 * Turns numeric error codes into Chinese user-facing text through two separate tables: negative
 * operation codes and call codes from 0 to 11. A code missing from a table gets the generic
 * unknown-error text, and the same number means different things in the two tables.
 */
package com.ixdario.sdk.bean;

/**
 * Description: 错误消息对象，用于管理错误码与错误消息的映射关系
 */

public class ErrorMessages {

    /**
     * 错误码及错误信息的映射关系
     * @param errorCode 操作错误码
     * @return 操作错误码对应的错误消息
     */
    public static String getOperationErrorMessage(int errorCode) {
        // Operation codes fall in two ranges: -99 to -95 for camera and permission failures, and
        // -15 to -1 for call, file and network errors. Codes -11, 0 and any positive value fall to
        // the default.
        switch (errorCode) {
            case -99:
                return "摄像头未打开";
            case -98:
                return "不支持操作";
            case -97:
                return "当前设备只有一个摄像头";
            case -96:
                return "摄像头不存在";
            case -95:
                return "权限拒绝";
            case -15:
                return "投屏设置失败";
            case -14:
                return "解码错误";
            case -13:
                return "网络错误";
            case -12:
                return "文件不存在";
            // The agent proxy returns -10 from int methods called before native initialization has
            // finished, so those calls read as initialization failure.
            case -10:
                return "初始化失败";
            case -9:
                return "APP已退出";
            case -8:
                return "通话已结束";
            case -7:
                return "通话不存在";
            case -6:
                return "通话已存在";
            case -5:
                return "已达到最大通话数";
            case -4:
                return "用户拒绝";
            case -3:
                return "用户离线";
            case -2:
                return "用户不存在";
            // ProxyHandler also returns -1 from an int method whose call threw, so such a failure
            // shows the same text as a bad parameter.
            case -1:
                return "参数错误";
            default:
                return "未知错误";
        }
    }

    /**
     * 错误码及错误信息的映射关系
     * @param errorCode 通话错误码
     * @return 通话错误码对应的错误消息
     */
    public static String getCallErrorMessage(int errorCode) {
        // Call codes run from 0 to 11 with no gaps. Passing an operation code such as -3 here
        // gives the unknown-error text, because negative values have no entry in this table.
        switch (errorCode) {
            case 0:
                return "对方拒接";
            case 1:
                return "对方挂断";
            case 2:
                return "呼叫超时";
            case 3:
                return "用户离线";
            case 4:
                return "不是对方好友";
            case 5:
                return "参数错误";
            case 6:
                return "对方达到最大通话数";
            case 7:
                return "对方忙";
            case 8:
                return "通话已存在";
            case 9:
                return "本端断开";
            case 10:
                return "网络异常";
            case 11:
                return "无人接听";
            default:
                return "未知错误";
        }
    }
}
