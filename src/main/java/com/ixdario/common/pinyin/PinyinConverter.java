/*
 * Turns each char of a PinyinSentence's text into one syllable with a single shared lowercase,
 * toneless format, then joins the syllables back into a string. annotate must run before
 * toPinyinString, because syllables stays null until annotate fills it.
 */
package com.ixdario.common.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Hanyu pinyin of names (lowercase, no tones) through pinyin4j; a polyphonic character takes its
 * first reading.
 */
public class PinyinConverter {
    /**
     * PinyinHelper reads this one static format, which the static block sets up once before any
     * call.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static void annotate(PinyinSentence sentence) {
        String[] syllables = new String[sentence.text.length()];
        for (int i = 0; i < syllables.length; i++) {
            char c = sentence.text.charAt(i);
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination ignored) {
                // LOWERCASE without tones is a valid combination.
            }
            // pinyin4j gives no reading for a non-Chinese char, so that char is kept as itself;
            // for example "李a" gives ["li", "a"].
            syllables[i] = readings != null && readings.length > 0 ? readings[0] : String.valueOf(c);
        }
        sentence.syllables = syllables;
    }

    public static String toPinyinString(PinyinSentence sentence) {
        // Joins with no separator, so "李明" gives "liming".
        return String.join("", sentence.syllables);
    }
}
