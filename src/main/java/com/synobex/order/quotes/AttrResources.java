package com.synobex.order.quotes;

/**
 * The app's own view attributes, by view.
 */
final class AttrResources {
	static final class Styleable {
		static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
