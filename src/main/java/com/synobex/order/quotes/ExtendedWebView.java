package com.synobex.order.quotes;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {


    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Check if this webview can scroll horizontally in the specified direction
     * @param direction Negative - check left direction, and positive checks for right edge
     * @return True if webview can scroll in specified direction
     */
    public final boolean canScrollHorizontallyInDirection(int direction) {
        // maxOffset is range minus extent. For example, content 1000 px wide in a 400 px view
        // gives 600. A value of 0 means the content fits, so neither direction can scroll.
        int currentOffset = computeHorizontalScrollOffset();
        int maxOffset = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (maxOffset == 0)
            return false;
        // The right edge counts one pixel early. With a max of 600, offset 599 already reports
        // false and 598 reports true.
        return direction < 0 ? (currentOffset > 0) : (currentOffset < maxOffset-1);
    }

}
