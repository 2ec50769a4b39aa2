package com.ixdario.meeting.ui.activity;

import com.ixdario.meeting.display.SurfaceCreatedListener;

public final /* synthetic */ class VideoActivitySurfaceListenerA implements SurfaceCreatedListener {
    private final /* synthetic */ VideoActivity f$0;
    private final /* synthetic */ int f$1;
    private final /* synthetic */ int f$2;
    private final /* synthetic */ int f$3;
    private final /* synthetic */ int f$4;
    private final /* synthetic */ int f$5;

    public /* synthetic */ VideoActivitySurfaceListenerA(VideoActivity activity, int i1, int i2, int i3, int i4, int i5) {
        this.f$0 = activity;
        this.f$1 = i1;
        this.f$2 = i2;
        this.f$3 = i3;
        this.f$4 = i4;
        this.f$5 = i5;
    }

    @Override // com.ixdario.meeting.display.SurfaceCreatedListener
    public final void onSurfaceCreated() {
        VideoActivity._lambda$cEEeNHW54tuMMcA2bt4yy7w2ZFU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
