/*
 * Configures Glide to prefer 32-bit ARGB_8888 bitmaps when decoding images, registering no extra
 * components.
 */
package com.synobex.order.quotes;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule 
{
	@Override
	public void applyOptions (Context context, GlideBuilder builder) 
	{
		// Apply options to the builder here.
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

	/**
	 * Left empty, so Glide's default components stay in effect.
	 */
	@Override
	public void registerComponents (Context context, Glide glide)
	{
	}
}
