/*
 * Supplies app-wide default options to the image loading library when it builds its instance, and
 * adds nothing to its component registry.
 */
package com.mivorio.dev731979.app825638;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.RequestOptions;

public class GlideConfiguration implements GlideModule {
	// Decode images as ARGB_8888 for all loads.
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888));
	}

	/**
	 * Left empty, so the library's default loaders and decoders are used unchanged.
	 */
	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {
	}
}
