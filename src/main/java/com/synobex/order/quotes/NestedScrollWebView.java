/*
 * Adds no behaviour to WebView; its two constructors allow creating it in code and inflating it
 * from layout XML.
 */
package com.synobex.order.quotes;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view that ExtendedWebView builds on.
 */
public class NestedScrollWebView extends WebView {

    public NestedScrollWebView(Context context) {
        super(context);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
