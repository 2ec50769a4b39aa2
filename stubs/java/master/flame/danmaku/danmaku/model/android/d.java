/*
 * Builds barrage items by type code and fills only q (type 7) items with scaled move coordinates,
 * alpha fade data and a scaled point path; the fillers leave any other item unchanged.
 */
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.q;

/**
 * Stand-in for DanmakuFlameMaster's item factory (R8 name d): a(type) makes an item, the other
 * a(...) fill a special item's move, alpha and path.
 */
public class d {

    /** An item for types 1, 4, 5, 6 and 7 (special); null for any other. */
    public master.flame.danmaku.danmaku.model.d a(int type) {
        switch (type) {
            case 1:
            case 4:
            case 5:
            case 6:
                return new master.flame.danmaku.danmaku.model.d(type);
            case 7:
                return new q();
            default:
                return null;
        }
    }

    public void a(master.flame.danmaku.danmaku.model.d item, float beginX, float beginY, float endX, float endY,
                  long duration, long startDelay, float scaleX, float scaleY) {
        if (item instanceof q) {
            q special = (q) item;
            special.beginX = beginX * scaleX;
            special.beginY = beginY * scaleY;
            special.endX = endX * scaleX;
            special.endY = endY * scaleY;
            special.translationDuration = duration;
            special.translationStartDelay = startDelay;
        }
    }

    public void a(master.flame.danmaku.danmaku.model.d item, int beginAlpha, int endAlpha, long duration) {
        if (item instanceof q) {
            q special = (q) item;
            special.beginAlpha = beginAlpha;
            special.endAlpha = endAlpha;
            special.alphaDuration = duration;
        }
    }

    public static void a(master.flame.danmaku.danmaku.model.d item, float[][] points, float scaleX, float scaleY) {
        if (item instanceof q) {
            float[][] path = new float[points.length][2];
            for (int i = 0; i < points.length; i++) {
                path[i][0] = points[i][0] * scaleX;
                path[i][1] = points[i][1] * scaleY;
            }
            ((q) item).linePath = path;
        }
    }
}
