package com.dalrinor.koleksilagubugis;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * ARGB_8888 keeps full alpha and colour at four bytes per pixel, twice RGB_565.
 */
public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {

		//Set default decoding format for image bitmaps when loaded by Glide.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
