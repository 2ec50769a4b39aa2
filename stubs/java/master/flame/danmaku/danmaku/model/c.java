package master.flame.danmaku.danmaku.model;

/**
 * Stand-in for DanmakuFlameMaster's alpha values (R8 name c): a is fully opaque.
 */
public class c {
    public static int a = 255;
}
