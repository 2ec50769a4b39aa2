package master.flame.danmaku.danmaku.model;

/**
 * Stand-in for DanmakuFlameMaster's timer (R8 name f): the time the view has played to, in ms.
 */
public class f {
    public long a;
}
