package com.ixdario.common.base;

import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener that does nothing; override the events needed.
 */
public class SimpleAnimatorListener extends AnimatorListenerAdapter {
}
