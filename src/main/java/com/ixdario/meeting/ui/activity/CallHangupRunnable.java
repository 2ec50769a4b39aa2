/*
 * Carries a call's index, hang-up reason, CallInfo and reason text for a given activity.
 * VideoActivity.showCallEnded can then run later as a plain Runnable.
 */
package com.ixdario.meeting.ui.activity;

import com.ixdario.meeting.calls.CallInfo;

public final class CallHangupRunnable implements Runnable {
    private final VideoActivity activity;
    private final int callIndex;
    private final int reason;
    private final CallInfo call;
    private final String reasonText;

    public CallHangupRunnable(VideoActivity activity, int callIndex, int reason, CallInfo call, String reasonText) {
        this.activity = activity;
        this.callIndex = callIndex;
        this.reason = reason;
        this.call = call;
        this.reasonText = reasonText;
    }

    @Override
    public void run() {
        // The values captured at construction are passed unchanged; the activity stays referenced
        // until this runnable is dropped.
        VideoActivity.showCallEnded(this.activity, this.callIndex, this.reason, this.call, this.reasonText);
    }
}
