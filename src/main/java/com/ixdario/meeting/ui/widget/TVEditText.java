/*
 * Extends the edit text so an optional interceptor, called after the default key-down handling,
 * decides whether each key press counts as handled.
 */
package com.ixdario.meeting.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixdario.meeting.ui.listener.KeyInterceptor;

public class TVEditText extends AppCompatEditText {
	public TVEditText(Context context) {
		super(context);
	}

	public TVEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TVEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Null by default, which leaves key handling unchanged.
	 */
	public KeyInterceptor keyInterceptor;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Default handling runs first, so the interceptor receives its result and may override it,
		// for example returning true for a key the field ignored.
		boolean handle = super.onKeyDown(keyCode, event);
		return keyInterceptor != null ? keyInterceptor.onKeyDown(handle, keyCode, event) : handle;
	}
}
