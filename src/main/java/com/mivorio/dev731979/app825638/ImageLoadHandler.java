package com.mivorio.dev731979.app825638;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Receives an image that ImageLoader decoded and shows it on the main thread, if its view still
 * waits for that path.
 */
public class ImageLoadHandler extends Handler {
	private final WeakReference<ImageView> imageView;
	private final String path;

	public ImageLoadHandler(ImageView imageView, String path) {
		// The main looper makes handleMessage run on the UI thread, whatever thread sends the
		// message.
		super(Looper.getMainLooper());
		// Held weakly, so a pending decode does not keep a destroyed view alive.
		this.imageView = new WeakReference<>(imageView);
		this.path = path;
	}

	@Override
	public void handleMessage(Message message) {
		// A recycled view has been tagged with another path by then, and keeps its new image.
		ImageView view = imageView.get();
		if (view != null && path.equals(view.getTag())) {
			view.setImageDrawable((BitmapDrawable)message.obj);
			// The tag is cleared, so a later message for the same path leaves the view alone.
			view.setTag(null);
		}
	}
}
