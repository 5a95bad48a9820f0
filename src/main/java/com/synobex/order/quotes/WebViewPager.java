/*
 * ViewPager that lets ExtendedWebView children take horizontal drags before it pages.
 */
package com.synobex.order.quotes;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager
{
	public WebViewPager(final Context context, final AttributeSet attributeSet)
	{
		super(context, attributeSet);
	}

	@Override
	public final boolean canScroll(View view, boolean checkV, int dx, int x, int y)
	{
		if (view instanceof ExtendedWebView) {
			// dx is negated to match the web view's direction check; e.g. dx = 10 asks about
			// direction -10.
			return ((ExtendedWebView) view).canScrollHorizontallyInDirection(-dx);
		} else {
			return super.canScroll(view, checkV, dx, x, y);
		}
	}
}
