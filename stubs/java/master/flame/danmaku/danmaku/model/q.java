package master.flame.danmaku.danmaku.model;

/**
 * Stand-in for DanmakuFlameMaster's special (positioned) barrage item (R8 name q): where it moves,
 * how its alpha changes and the path it follows; R eases the move out.
 */
public class q extends d {
    public boolean R;
    public float beginX, beginY, endX, endY;
    public long translationDuration, translationStartDelay;
    public int beginAlpha, endAlpha;
    public long alphaDuration;
    public float[][] linePath;

    public q() {
        super(7);
    }
}
