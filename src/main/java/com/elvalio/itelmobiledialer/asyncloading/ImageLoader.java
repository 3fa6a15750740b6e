/*
 * Loads thumbnails into image views from paths or Uris. loadImage serves a cache hit at once;
 * otherwise it shows the loading image and queues a decode on a two-thread pool. Results are
 * cached and set on the main looper, but only if the view still wants that key. setPauseWork holds
 * queued tasks before decoding, and setExitTasksEarly releases them to finish without decoding.
 * closeCache empties the cache and stops the pool until initialize runs again.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.afilechooser.FileChooserUtils;

import java.net.URLConnection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Decodes thumbnails of local images and videos off the main thread, into a memory cache. */
public class ImageLoader {

	private final Context context;
	private final int imageSize;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Holds the last key each view asked for, so a view reused for another item drops a stale
	 * result. Weak keys let discarded views leave the map.
	 */
	private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
	private Bitmap loadingImage;
	private LruCache<String, Bitmap> cache;
	private ExecutorService workers;
	private boolean pauseWork;
	/**
	 * Volatile because workers read it outside the lock.
	 */
	private volatile boolean exitTasksEarly;

	public ImageLoader(Context context, int imageSize) {
		this.context = context.getApplicationContext();
		this.imageSize = imageSize;
	}

	public void setLoadingImage(Bitmap bitmap) {
		loadingImage = bitmap;
	}

	public void addImageCache(FragmentManager fragmentManager, CacheParams params) {
		cache = new LruCache<String, Bitmap>(params.memoryCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Cost is in KB to match memoryCacheSize: a 100x100 ARGB_8888 bitmap is 40000
				// bytes, so 39. The minimum is 1, so no entry counts as free.
				return Math.max(1, value.getByteCount() / 1024);
			}
		};
	}

	public void initialize() {
		// Lazy defaults: a 5120 KB memory cache and two worker threads.
		if (cache == null) addImageCache(null, new CacheParams(context, "thumbs"));
		if (workers == null) workers = Executors.newFixedThreadPool(2);
	}

	/** Shows the cached thumbnail, or the loading image until the decoded one arrives. */
	public void loadImage(Object pathOrUri, final ImageView view) {
		if (pathOrUri == null) return;
		initialize();
		final String key = pathOrUri.toString();
		Bitmap cached = cache.get(key);
		if (cached != null) {
			wanted.remove(view);
			view.setImageBitmap(cached);
			return;
		}
		view.setImageBitmap(loadingImage);
		wanted.put(view, key);
		workers.execute(() -> {
			// Waits on this loader's monitor, the one setPauseWork notifies; the interrupt from
			// shutdownNow ends the task here.
			synchronized (this) {
				while (pauseWork && !exitTasksEarly)
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
			}
			final Bitmap bitmap = exitTasksEarly ? null : decode(key);
			if (bitmap != null) mainHandler.post(() -> {
				cache.put(key, bitmap);
				// The bitmap is cached in any case but shown only if the view's latest request is
				// still this key; remove also clears that request.
				if (key.equals(wanted.remove(view))) view.setImageBitmap(bitmap);
			});
		});
	}

	private Bitmap decode(String key) {
		String path = key.startsWith("content:") ? FileChooserUtils.getPath(context, Uri.parse(key))
				: key.startsWith("file:") ? Uri.parse(key).getPath() : key;
		if (path == null) return null;
		String type = URLConnection.guessContentTypeFromName(path);
		if (type != null && type.startsWith("video")) {
			Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			// A video gives a frame at MINI_KIND, center-cropped to an imageSize square.
			return frame == null ? null : ThumbnailUtils.extractThumbnail(frame, imageSize, imageSize);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Doubles while both sides stay at least imageSize after halving: 4000x3000 with imageSize
		// 200 ends at 8, decoding 500x375.
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= imageSize
				&& options.outHeight / (options.inSampleSize * 2) >= imageSize)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** While paused (a fling), waiting loads do not decode. */
	public synchronized void setPauseWork(boolean pause) {
		pauseWork = pause;
		// Wakes every worker waiting in loadImage's task.
		if (!pause) notifyAll();
	}

	public void setExitTasksEarly(boolean exitEarly) {
		exitTasksEarly = exitEarly;
		// Unpauses too, so waiting tasks wake, see the flag and skip decoding.
		setPauseWork(false);
	}

	/** Frees the cached bitmaps (the screen is paused). */
	public void flushCache() {
		if (cache != null) cache.evictAll();
	}

	public void closeCache() {
		flushCache();
		// Interrupts waiting tasks; a later initialize builds a new pool.
		if (workers != null) workers.shutdownNow();
		workers = null;
	}
}
