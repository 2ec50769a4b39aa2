package master.flame.danmaku.a.c;

import master.flame.danmaku.danmaku.model.d;
import master.flame.danmaku.danmaku.model.f;

/**
 * Stand-in for DanmakuFlameMaster's drawing callback (R8 name a.c.a): a() prepared, a(item) an
 * item shown, a(timer) the clock moved.
 */
public interface a {
    void a();

    void a(d item);

    void a(f timer);
}
