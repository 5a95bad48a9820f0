/*
 * Declares only the constructor that takes attributes, so the pager is created by inflating a
 * layout.
 */
package com.synobex.order.quotes;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The photo viewer's pager.
 */
public class PhotoViewPager extends ViewPager {
	/** A reference the viewer clears whenever a page is selected; nothing else reads it. */
	public Object d;

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
