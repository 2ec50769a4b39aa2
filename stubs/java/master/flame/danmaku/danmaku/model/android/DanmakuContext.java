package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.m;

/**
 * Stand-in for DanmakuFlameMaster's DanmakuContext: the displayer (b()) and the item factory (t)
 * a barrage view works with.
 */
public class DanmakuContext {
    public d t = new d();
    private final m displayer = new m();

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    public m b() {
        return displayer;
    }
}
