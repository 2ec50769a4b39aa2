package master.flame.danmaku.danmaku.model;

/**
 * Stand-in for DanmakuFlameMaster's duration (R8 name g), in ms.
 */
public class g {
    public final long value;

    public g(long value) {
        this.value = value;
    }
}
