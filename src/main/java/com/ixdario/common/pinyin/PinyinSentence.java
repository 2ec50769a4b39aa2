/*
 * Holds a text, never null, and the syllables annotate writes for it: one per char, null until
 * then.
 */
package com.ixdario.common.pinyin;

/**
 * A text with the pinyin of each of its characters, filled by PinyinConverter.annotate. A
 * character that has no pinyin stands for itself.
 */
public class PinyinSentence {
    final String text;
    String[] syllables;

    public PinyinSentence(String text) {
        this.text = text != null ? text : "";
    }
}
