package master.flame.danmaku.danmaku.model;

/**
 * Stand-in for DanmakuFlameMaster's barrage item, under the R8 name the app's code imports (the
 * library is served by no registry): b text, f text colour, g/h rotation, i shadow colour, k text
 * size, m padding, n priority, q duration, r index, x live; o() the type (1 scrolling, 4 bottom,
 * 5 top, 6 reverse scrolling, 7 special).
 */
public class d {
    public CharSequence b;
    public int f;
    public float g;
    public float h;
    public int i;
    public float k;
    public int m;
    public int n;
    public g q;
    public int r;
    public boolean x;
    /** When it shows, in ms of the view's clock. */
    public long time;
    private final int type;

    public d(int type) {
        this.type = type;
    }

    public int o() {
        return type;
    }
}
