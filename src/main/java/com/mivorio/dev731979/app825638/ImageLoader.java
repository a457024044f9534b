package com.mivorio.dev731979.app825638;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes asset images in the background and keeps them in a memory cache shared by the app.
 */
public class ImageLoader {
	private static ImageLoader instance;

	private final Resources resources;
	/**
	 * One thread, so decodes run one at a time in the order they were asked for.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	// The cache is sized in kilobytes: an eighth of the memory the VM may use.
	private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>((int)(Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, BitmapDrawable value) {
			// Kilobytes, the same unit as the cache's maximum size.
			return value.getBitmap().getByteCount() / 1024;
		}
	};

	private ImageLoader(Context context) {
		// The application context keeps the singleton from holding on to an activity.
		resources = context.getApplicationContext().getResources();
	}

	/**
	 * Synchronized, so two first calls on different threads still create only one instance.
	 */
	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	/**
	 * Returns the cached image of the asset at path, or null after starting its decode; the
	 * handler then gets the decoded image.
	 */
	public BitmapDrawable loadImage(final String path, final ImageLoadHandler handler) {
		// Two calls made before a decode finishes each queue a decode of their own.
		BitmapDrawable cached = cache.get(path);
		if (cached != null) {
			return cached;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = resources.getAssets().open(path)) {
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					// An asset that does not decode never reaches the handler.
					if (bitmap != null) {
						BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
						cache.put(path, drawable);
						handler.obtainMessage(0, drawable).sendToTarget();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		return null;
	}
}
