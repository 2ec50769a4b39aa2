/*
 * Turns one <d p="...">text</d> string into a danmaku item from the library. parseDanmaku cuts out
 * the comma-separated p attribute and the element text, reads type, size and color, asks the
 * context for an item of that type and styles it. applyExtraParams then sets the unescaped text.
 * When item.o() returns 7 and the text is a JSON array, it also reads start and end position,
 * alpha, timing, rotation and an optional point path from the array, and passes them to the
 * library together with the ratio of the displayer size to a 682x438 drawing area.
 */
package com.ixdario.meeting.live;

import android.text.TextUtils;
import android.util.Log;

import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.g;
import master.flame.danmaku.danmaku.model.m;
import master.flame.danmaku.danmaku.model.q;

import org.json.JSONArray;
import org.json.JSONException;

import com.ixdario.utils.NumberUtils;

public class DanmakuParser {

    /**
     * Parse danmaku from xml string.
     *
     * @param danmakuContext danmakuContext
     * @param xml a single danmaku element of the form &lt;d p="..."&gt;text&lt;/d&gt;
     * @return the parsed danmaku, or null if the xml is invalid.
     */
    public static master.flame.danmaku.danmaku.model.d parseDanmaku(DanmakuContext danmakuContext, String xml) {

        // Both searches use the first match in the whole string; a missing attribute, or a closing
        // quote and bracket before it, rejects the input.
        int pIndex = xml.indexOf("<d p=\"");
        int pEnd = xml.indexOf("\">");
        if (pIndex < 0 || pEnd <= pIndex) {
            return null;
        }
        // 6 is the length of the matched prefix <d p=" itself.
        String value = xml.substring(pIndex + 6, pEnd); // start of p attribute
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String text = "";
        int textStart = pEnd + 2;
        // Assumes the string ends with the four characters of </d>: whatever the last four
        // characters are gets dropped unchecked, e.g. <d p="0,1,25,16777215">hi</d> yields text
        // hi.
        int textEnd = xml.length() - 4;
        // No room between the tag end and the last four characters, or text that is only
        // whitespace, rejects the item.
        if (textStart > 0 && textEnd > textStart) {
            text = xml.substring(textStart, textEnd).trim();
            if (TextUtils.isEmpty(text)) {
                return null;
            }
        } else {
            return null;
        }
        // Fields are positional: index 1 is the type, 2 the text size and 3 the color, while index
        // 0 is not read here.
        String[] params = value.split(",");
        if (params.length < 4) { // not:
            // correct
            // xml,
            // pass
            return null;
        }

        // Unparsable fields fall back to type 1, size 24 and color -1; for the color, OR-ing the
        // high bits and casting to int keeps the low 24 bits with alpha 0xFF, e.g. 16711680
        // (0xFF0000) becomes 0xFFFF0000.
        int type = NumberUtils.parseIntOrDefault(params[1], 1);
        float textSize = NumberUtils.parseFloatOrDefault(params[2], 24f);
        // the color is always made fully opaque
        int color = (int) (0xFFFFFFFFFF000000L | NumberUtils.parseLongOrDefault(params[3], -1L));

        final m displayer = danmakuContext.b();
        // A null item for the requested type rejects the input.
        final master.flame.danmaku.danmaku.model.d item = danmakuContext.t.a(type);
        if (item == null) {
            return null;
        }

        item.m = 5;
        item.n = 0;
        item.x = true;
        item.k = textSize * (displayer.g());
        item.f = color;
        // Every color here is opaque and therefore at most -1 as an int, so only 0xFF000000 itself
        // (-16777216) passes the test and gets -1; all other colors get -16777216.
        item.i = color <= -16777216 ? -1 : -16777216;
        // The extra parameters get the raw, still escaped text and use the displayer for scaling.
        applyExtraParams(danmakuContext, displayer, item, text);
        return item;
    }

    /**
     * Sets the unescaped text on the item; only items where o() returns 7 and whose text is a JSON
     * array go further, replacing the text with element 4 and applying the animation fields.
     */
    private static void applyExtraParams(DanmakuContext danmakuContext, m displayer,
                                         master.flame.danmaku.danmaku.model.d item, String text) {
        master.flame.danmaku.danmaku.c.a.a(item, unescapeXml(text));

        // String.valueOf turns a null into the text null, which then fails the bracket test below.
        String content = String.valueOf(item.b).trim();
        // Coordinates written with a decimal point are fractions of this 682x438 area; scaleX is
        // displayer.e() / 682, e.g. 2 when e() returns 1364.
        float drawingWidth = 682f;
        float drawingHeight = 438f;
        float scaleX = displayer.e() / drawingWidth;
        float scaleY = displayer.f() / drawingHeight;

        if (item.o() == 7 && content.startsWith("[") && content.endsWith("]")) {


            String[] textArr = null;
            // A malformed array leaves textArr null, and the item keeps the text already set.
            try {
                JSONArray jsonArray = new JSONArray(content);
                textArr = new String[jsonArray.length()];
                for (int i = 0; i < textArr.length; i++) {
                    textArr[i] = jsonArray.getString(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // At least five elements are needed: 0 and 1 are the start x and y, 2 is alpha as
            // begin-end, 3 a time that is multiplied by 1000, and 4 the text shown.
            if (textArr == null || textArr.length < 5 || TextUtils.isEmpty(textArr[4])) {
                return;
            }
            master.flame.danmaku.danmaku.c.a.a(item, textArr[4]);


            float beginX = NumberUtils.parseFloatOrDefault(textArr[0], 0f);
            float beginY = NumberUtils.parseFloatOrDefault(textArr[1], 0f);
            // Each alpha fraction is scaled by model.c.a; with a single value, begin and end are
            // equal, e.g. "1-0" gives beginAlpha c.a and endAlpha 0.
            String[] alphaArr = textArr[2].split("-");
            int beginAlpha = (int) (master.flame.danmaku.danmaku.model.c.a * NumberUtils.parseFloatOrDefault(alphaArr[0], 0f));
            int endAlpha = alphaArr.length > 1 ? (int) (master.flame.danmaku.danmaku.model.c.a * NumberUtils.parseFloatOrDefault(
                    alphaArr[1], 0f)) : beginAlpha;
            // E.g. "0.5" gives 500, which is also stored on the item as its duration below.
            long alphaTime = (long) (1000 * NumberUtils.parseFloatOrDefault(textArr[3], 0f));

            long translationTime = 0;
            long translationEndTime = 0;

            float translationEndX = beginX, translationEndY = beginY;
            float rotateX = 0, rotateY = 0;

            // Elements 5 and 6, when present, become the item's rotation values g and h.
            if (textArr.length >= 7) {
                rotateX = NumberUtils.parseFloatOrDefault(textArr[5], 0f);
                rotateY = NumberUtils.parseFloatOrDefault(textArr[6], 0f);
            }


            // With eleven or more elements, 7 and 8 give the end position, 9 the translation time
            // (alphaTime when empty) and 10 the end time (0 when empty); shorter arrays use
            // alphaTime and end time 0.
            if (textArr.length >= 11) {
                translationEndX = NumberUtils.parseFloatOrDefault(textArr[7], 0f);
                translationEndY = NumberUtils.parseFloatOrDefault(textArr[8], 0f);

                if (!TextUtils.isEmpty(textArr[9])) {
                    translationTime = NumberUtils.parseIntOrDefault(textArr[9], 0);
                } else {
                    translationTime = alphaTime;
                }
                if (!TextUtils.isEmpty(textArr[10])) {
                    translationEndTime = (long) NumberUtils.parseFloatOrDefault(textArr[10], 0f);
                } else {
                    translationEndTime = 0;
                }
            } else {
                translationTime = alphaTime;
                translationEndTime = 0;
            }


            // A value with a dot is a fraction of the drawing area and anything else is taken as
            // is, e.g. x "0.5" becomes 341 while "341" stays 341.
            if (containsDecimal(textArr[0])) {
                beginX = beginX * drawingWidth;
            }
            if (containsDecimal(textArr[1])) {
                beginY = beginY * drawingHeight;
            }
            // The length checks keep indexes 7 and 8 in bounds for shorter arrays.
            if (textArr.length >= 8 && containsDecimal(textArr[7])) {
                translationEndX = translationEndX * drawingWidth;
            }
            if (textArr.length >= 9 && containsDecimal(textArr[8])) {
                translationEndY = translationEndY * drawingHeight;
            }
            if (textArr.length < 11) {
                // Without an end position the item stays at its scaled start.
                translationEndX = beginX;
                translationEndY = beginY;
            }

            g duration = new g(alphaTime);
            item.q = duration;
            item.g = rotateX;
            item.h = rotateY;
            // Positions go in drawing-area units, with scaleX and scaleY passed alongside them.
            danmakuContext.t.a(item, beginX, beginY, translationEndX, translationEndY, translationTime,
                    translationEndTime, scaleX, scaleY);
            danmakuContext.t.a(item, beginAlpha, endAlpha, alphaTime);

            if (textArr.length >= 12 && !TextUtils.isEmpty(textArr[11]) && "true".equalsIgnoreCase(textArr[11])) {
                item.i = 0;
            }

            // Element 12 is only logged.
            if (textArr.length >= 13) {
                Log.v("dev-trace", item.r + " characters: " + textArr[12] + " text = " + textArr[4]);
            }

            // Element 13 equal to "0" sets R, which requires the item to be a q; otherwise the
            // cast throws ClassCastException.
            if (textArr.length >= 14) {
                ((q) item).R = "0".equals(textArr[13]);
            }


            // Element 14 is a point path whose first character is skipped and whose rest is split
            // on L into x,y pairs, e.g. M10,20L30,40 yields (10,20) and (30,40); a pair with fewer
            // than two numbers stays 0,0.
            if (textArr.length >= 15 && !TextUtils.isEmpty(textArr[14]) && textArr[14].length() > 1) {
                String lineText = textArr[14].substring(1);
                String[] linePointArray = lineText.split("L");
                if (linePointArray.length > 0) {
                    float[][] points = new float[linePointArray.length][2];
                    for (int i = 0; i < linePointArray.length; i++) {
                        String pointStr = linePointArray[i];
                        String[] xy = pointStr.split(",");
                        if (xy.length >= 2) {
                            points[i][0] = NumberUtils.parseFloatOrDefault(xy[0], 0f);
                            points[i][1] = NumberUtils.parseFloatOrDefault(xy[1], 0f);
                        }
                    }
                    master.flame.danmaku.danmaku.model.android.d.a(item, points, scaleX, scaleY);
                }
            }
        }
    }

    /**
     * judge if the string contains dot(such as 0.345).
     */
    private static boolean containsDecimal(String text) {
        // Any dot counts, so "1." and ".5" are fractional as well, while null is not.
        return text != null && text.contains(".");
    }


    /**
     * some escape character filter.
     */
    private static String unescapeXml(String string) {
        // &amp; is replaced last, so &amp;lt; ends up as &lt; as the sender's TextUtils.htmlEncode
        // meant.
        if (string.contains("&quot;"))
            string = string.replace("&quot;", "\"");
        // Only these five entities are handled, and each is replaced everywhere in the string; any
        // other entity stays as written.
        if (string.contains("&gt;"))
            string = string.replace("&gt;", ">");
        if (string.contains("&lt;"))
            string = string.replace("&lt;", "<");
        if (string.contains("&#39;"))
            string = string.replace("&#39;", "'");
        if (string.contains("&amp;"))
            string = string.replace("&amp;", "&");
        return string;
    }

}
