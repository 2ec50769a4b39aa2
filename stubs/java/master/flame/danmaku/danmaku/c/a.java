package master.flame.danmaku.danmaku.c;

import master.flame.danmaku.danmaku.model.d;

/**
 * Stand-in for DanmakuFlameMaster's item utilities (R8 name c.a): a(item, text) sets the text.
 */
public class a {
    public static void a(d item, String text) {
        item.b = text;
    }
}
