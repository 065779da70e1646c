/*
 * Keeps one lazily created manager that caches downloaded bitmaps as soft references keyed by URL,
 * next to the base class's per-URL timestamps. get returns a cached bitmap that is younger than
 * maxCacheDuration and still reachable, and calls the observer at once. Otherwise it drops the
 * stale or collected entry, starts a download unless busy, and returns defaultImage. The download
 * thread stores its result through addImage. clear, get and addImage lock the cache map, so both
 * maps change together.
 */
package fr.obdelor.images;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Images Manager using Soft Reference to avoid memory problems. 
 * WARNING : Images can be garbage collected depending on memory state.
 *
 */
public class SoftImagesManager extends ImagesManager {
	
	private static SoftImagesManager mInstance;
	private final HashMap<String, SoftReference<Bitmap>> mImagesCache = new HashMap<String, SoftReference<Bitmap>>();
	
	private SoftImagesManager() {
		super();
	}
	
	public static SoftImagesManager getInstance() {
		if(mInstance == null)
			mInstance = new SoftImagesManager();
		return mInstance;
	}
	
	@Override
	public void clear() {
		synchronized(mImagesCache) {
			mImagesCache.clear();
			super.clear();
		}
	}

	@Override
	public Bitmap get(ImageView imageView, String imageUrl,
			int position, long maxCacheDuration, Bitmap defaultImage, boolean busy,
			ImagesManager.ImageObserver observer, int animation) {
		
		SoftReference<Bitmap> ref = null;
		
		synchronized(mImagesCache) {
			if(mImagesCache.containsKey(imageUrl)) {				
				long timestamp = mImagesTimestamps.get(imageUrl);
				// With a 24 h duration, an image stored 25 h ago fails this test and is removed,
				// so it is downloaded again.
				if(timestamp > (System.currentTimeMillis() - maxCacheDuration)) {
					if(mDebug)
						Log.i(getClass().getName(), "Image already cached");
					ref = mImagesCache.get(imageUrl);
				} else {
					if(mDebug)
						Log.i(getClass().getName(), "Image has overpassed maximum cache duration");
					mImagesCache.remove(imageUrl);
					mImagesTimestamps.remove(imageUrl);
				}
			}
		}
		
		if(ref != null) {
			// This read is outside the lock, and a null means the collector cleared the bitmap, so
			// the entry is removed and reloaded.
			final Bitmap image = ref.get();
			if(image != null) {
				if(observer != null)
					observer.onBind();
				return image;
			} else {
				if(mDebug)
					Log.i(getClass().getName(), "Image has been garbage collected");
				synchronized(mImagesCache) {
					mImagesCache.remove(imageUrl);
					mImagesTimestamps.remove(imageUrl);
				}
			}
		}
		
		if(!busy)
			loadImage(imageView, imageUrl, position, observer, animation);
		
		return defaultImage;
	}

	@Override
	protected void addImage(String imageUrl, Bitmap image) {
		// Called on the download thread, so it takes the lock get() and clear() take.
		synchronized(mImagesCache) {
			mImagesCache.put(imageUrl, new SoftReference<Bitmap>(image));
			super.addImage(imageUrl, image);
		}
	}
}
