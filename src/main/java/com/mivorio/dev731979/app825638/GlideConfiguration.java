package com.mivorio.dev731979.app825638;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module setting the default decode format.
 */
public class GlideConfiguration implements a {
	// Decode images as ARGB_8888 for all loads.
	@Override
	public final void a(f_2 builder) {
		// Prefer ARGB_8888 for better color at higher memory cost.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
