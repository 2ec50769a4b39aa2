/*
 * Adds no behaviour to LengthFilter, which counts the UTF-16 chars of the edited text.
 */
package com.ixdario.common.utils;

import android.text.InputFilter;

/**
 * Keeps a text to at most max characters.
 */
public class MaxLengthInputFilter extends InputFilter.LengthFilter {
    public MaxLengthInputFilter(int max) {
        super(max);
    }
}
