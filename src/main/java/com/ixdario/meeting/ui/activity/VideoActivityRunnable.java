package com.ixdario.meeting.ui.activity;

import com.ixdario.meeting.calls.CallInfo;

public final /* synthetic */ class VideoActivityRunnable implements Runnable {
    private final /* synthetic */ VideoActivity f$0;
    private final /* synthetic */ int f$1;
    private final /* synthetic */ int f$2;
    private final /* synthetic */ CallInfo f$3;
    private final /* synthetic */ String f$4;

    public /* synthetic */ VideoActivityRunnable(VideoActivity activity, int chan, int payload, CallInfo callInfo, String n) {
        this.f$0 = activity;
        this.f$1 = chan;
        this.f$2 = payload;
        this.f$3 = callInfo;
        this.f$4 = n;
    }

    @Override // java.lang.Runnable
    public final void run() {
        VideoActivity._lambda$AjkLh4s97g00F4mVTsw3AtH_P28(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
