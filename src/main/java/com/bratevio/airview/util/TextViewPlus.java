/*
 * Adds nothing to TextView; it offers only the context-and-attributes constructor that layout
 * inflation uses.
 */
package com.bratevio.airview.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView used by the layouts.
 */
public class TextViewPlus extends TextView {

	public TextViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
