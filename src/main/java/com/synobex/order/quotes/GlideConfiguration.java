package com.synobex.order.quotes;

import com.bumptech.glide.GlideBuilder;

/**
 * Glide module whose builder hook applies PREFER_ARGB_8888, favouring 32-bit colour.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule 
{
	@Override
	public void a (GlideBuilder builder) 
	{
		// Apply options to the builder here.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
