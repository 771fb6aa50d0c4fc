package com.obravik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads images saved on the phone off the main thread and keeps those it has loaded.
 */
public class AsyncImageLoader {

	private final Map<String, Bitmap> imageCache = new ConcurrentHashMap<String, Bitmap>();

	/**
	 * Returns the bitmap when it is already held. Otherwise returns null and hands the image, or
	 * null when the phone has none, to the callback on the main thread.
	 */
	public Bitmap loadDrawable(final Context context, final String imageName, final ImageCallback callback) {
		Bitmap held = imageCache.get(imageName);
		if (held != null) return held;
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				final Bitmap bitmap = Tools.getImageFromPhone(context, imageName);
				if (bitmap != null) imageCache.put(imageName, bitmap);
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(bitmap, imageName);
					}
				});
			}
		}.start();
		return null;
	}

	public interface ImageCallback {
		void imageLoaded(Bitmap imageBitmap, String imageName);
	}
}
