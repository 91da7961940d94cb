/*
 * Keeps a marquee TextView scrolling by reporting focus unconditionally, since marquee text
 * scrolls only while focused.
 */
package com.cn.aldaza.voicestory.content;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 一直滚动的跑马灯：总是报告自己有焦点
 */
public class ScrollForeverTextView extends TextView {

	public ScrollForeverTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
