/*
 * Gives empty bodies for the three methods of the implemented interface, so subclasses override
 * only the ones they use.
 */
package com.ixdario.meeting.live;

import master.flame.danmaku.danmaku.model.f;

/**
 * callback adapter.
 *
 */

public abstract class DanmakuCallbackAdapter implements master.flame.danmaku.a.c.a {

    @Override
    public void a() {

    }

    @Override
    public void a(master.flame.danmaku.danmaku.model.d danmaku) {

    }

    @Override
    public void a(f info) {

    }

}
