/*
 * Reads resource ids and colours from the current theme, a given style, or the application's
 * resources.
 */
package com.synobex.order.quotes;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Looks up theme values: a theme attribute's resource, a style's primary colour, a colour.
 */
public class ThemeUtils {

	/** The resource the current theme gives the attribute, or 0 when it gives none. */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so a chain of references is followed to its end. A value that ends
		// in a plain literal rather than a resource still leaves resourceId 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour resource a style sets as its primary colour, or 0. */
	public static int getResourceId(Context context, int styleRes) {
		TypedArray a = context.obtainStyledAttributes(styleRes, new int[] { R.attr.colorPrimary });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	public static int resolveColor(int colorRes) {
		return ContextCompat.getColor(AndromoApplication.getInstance(), colorRes);
	}
}
