package master.flame.danmaku.danmaku.model;

/**
 * Stand-in for DanmakuFlameMaster's displayer (R8 name m): g() density, e() width, f() height of
 * the view the barrage is drawn on.
 */
public class m {
    float density = 1f;
    int width;
    int height;

    public float g() {
        return density;
    }

    public int e() {
        return width;
    }

    public int f() {
        return height;
    }

    public void set(float density, int width, int height) {
        this.density = density;
        this.width = width;
        this.height = height;
    }
}
