package fr.obdelor.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Subclasses store the bitmaps; this class keeps their timestamps, downloads on background threads
 * and sets results through mHandler.
 */
public abstract class ImagesManager {
	
	public static final int NO_ANIMATION 	= 0;
	public static final int FADE_IN_ANIMATION 	= 1;
	
	protected static final int NO_POSITION = -1;
	protected static final int MAX_DEFAULT_TIMEOUT = 30000; // ms
	/**
	 * 24 × 60 × 60 × 1000 = 86 400 000 ms.
	 */
	protected static final long MAX_DEFAULT_CACHE_DURATION = 86400000; // 24 h
	
	// Timestamps for each image put in mImagesCache
	protected final HashMap<String, Long> mImagesTimestamps = new HashMap<String, Long>();
	
	/**
	 * Static but rebuilt by every constructor, so all managers share the last one built.
	 */
	protected static AlphaAnimation mFadeInAnimation;
	
	protected Handler mHandler;
	
	protected boolean mDebug;
	
	protected int mMaxTimeout;
	protected long mMaxCacheDuration;
	
	protected ImagesManager() {
		// The Handler binds to the constructing thread's looper; setImage touches views through
		// it, so that thread must be the UI thread.
		mHandler = new Handler();
		mDebug = false;
		mMaxTimeout = MAX_DEFAULT_TIMEOUT;
		mMaxCacheDuration = MAX_DEFAULT_CACHE_DURATION;
		mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		mFadeInAnimation.setDuration(1000);
		mFadeInAnimation.setFillAfter(false);
		mFadeInAnimation.setRepeatCount(0);
	}
	
	public void setDebug(boolean debugMode) {
		mDebug = debugMode;
	}
	
	public boolean getDebug() {
		return mDebug;
	}
	
	public void setMaxTimeout(int timeout) {
		mMaxTimeout = timeout;
	}
	
	public int getMaxTimeout() {
		return mMaxTimeout;
	}
	
	public void setMaxCacheDuration(long duration) {
		mMaxCacheDuration = duration;
	}
	
	public long getMaxCacheDuration() {
		return mMaxCacheDuration;
	}
	
	/**
	 * Clears cached images
	 */
	public void clear() {
		// Only timestamps are held here; subclasses clear their own bitmaps and call this.
		mImagesTimestamps.clear();
	}
	
	/**
	 * Image shouldn't be updated when binding a view
	 * @param image - ImageView to bind
	 * @param imageUrl - Url to an image
	 * @return A bitmap to set on the ImageView
	 */
	public Bitmap get(ImageView image, String imageUrl) {
		// NO_POSITION means the view's tag is not checked before the bitmap is set.
		return get(image, imageUrl, NO_POSITION, mMaxCacheDuration, null, false, null, NO_ANIMATION);
	}
	
	/**
	 * Image shouldn't be updated when binding a view
	 * @param image - ImageView to bind
	 * @param imageUrl - Url to an image
	 * @param defaultImage - Image to set until image is downloaded
	 * @return A bitmap to set on the ImageView
	 */
	public Bitmap get(ImageView image, String imageUrl, Bitmap defaultImage) {
		return get(image, imageUrl, NO_POSITION, mMaxCacheDuration, defaultImage, false, null, NO_ANIMATION);
	}
	
	/**
	 * Image shouldn't be updated when binding a view
	 * @param image - ImageView to bind
	 * @param imageUrl - Url to an image
	 * @param defaultImage - Image to set until image is downloaded
	 * @param observer - Observer to call when image is bound to the view
	 * @return A bitmap to set on the ImageView
	 */
	public Bitmap get(ImageView image, String imageUrl, Bitmap defaultImage, ImageObserver observer) {
		return get(image, imageUrl, NO_POSITION, mMaxCacheDuration, defaultImage, false, observer, NO_ANIMATION);
	}
	
	/**
	 * Image should be updated when binding a view
	 * @param image - ImageView to bind
	 * @param imageUrl - Url to an image
	 * @param position - Desired Image Position
	 * @param defaultImage - Image to set until downloaded image is set
	 * @param busy - If true, no download is started
	 * @return A bitmap to set on the ImageView
	 */
	public Bitmap get(ImageView image, String imageUrl, int position, Bitmap defaultImage, boolean busy) {
		return get(image, imageUrl, position, mMaxCacheDuration, defaultImage, busy, null, NO_ANIMATION);
	}
	
	/**
	 * Image should be updated when binding a view
	 * @param image - ImageView to bind
	 * @param imageUrl - Url to an image
	 * @param defaultImage - Image to set until downloaded image is set
	 * @param position - Desired Image Position
	 * @param busy - If true, no download is started
	 * @return A bitmap to set on the ImageView
	 */
	public Bitmap get(ImageView image, String imageUrl, int position, Bitmap defaultImage, boolean busy, int animation) {
		return get(image, imageUrl, position, mMaxCacheDuration, defaultImage, busy, null, animation);
	}
	
	/**
	 * Get a bitmap to set to an ImageView
	 * @param image - ImageView to bind
	 * @param imageUrl - Url to an image
	 * @param position - Desired Image Position
	 * @param defaultImage - Image to set until downloaded image is set
	 * @param busy - If true, no download is started
	 * @param observer - Observer to call when image is bound to the view
	 * @return A bitmap to set on the ImageView
	 */
	public abstract Bitmap get(ImageView image, String imageUrl, int position, long maxCacheDuration, Bitmap defaultImage, boolean busy, ImageObserver observer, int animation);
	
	/**
	 * Load image to get a bitmap in background
	 * @param image - ImageView on which bitmap will be set
	 * @param imageUrl - Url to an image
	 * @param position - Desired Image Position in ImageView tag
	 * @param observer - Observer to call when image is bound to the view
	 */
	protected void loadImage(ImageView image, String imageUrl, int position, ImageObserver observer, int animation) {
		if(mDebug)
			Log.i(getClass().getName(), "Loading image at " + imageUrl);
			
		// Every call starts a new thread, so two requests for one URL download it twice.
		new LoadImageThread(image, imageUrl, position, observer, animation).start();
	}

	/**
	 * Stores image in map 
	 * @param imageUrl - Url to an image
	 * @param image - Image linked to the url
	 */
	protected void addImage(String imageUrl, Bitmap image) {
		// The bitmap is unused here; subclasses store it and call this for the timestamp.
		mImagesTimestamps.put(imageUrl, System.currentTimeMillis());
	}
	
	/**
	 * Sets image to an ImageView
	 * @param image - ImageView on which bitmap will be set
	 * @param bmImg - Bitmap to set
	 * @param observer - Observer to call when image is bound to the view
	 * @param position - Position to check whether image has to be set or not
	 */
	protected void setImage(final ImageView image, final Bitmap bmImg, final Integer position, final ImageObserver observer, final int animation) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					// A recycled view whose Integer tag has moved to another position keeps its
					// current image. A missing or non-Integer tag throws, and the catch below
					// skips setting the image and the observer.
					if(position != null && position != NO_POSITION) {
						int tag = (Integer)image.getTag();
						// The Integer unboxes here, so values are compared, not references.
						if(tag != position)
							return;
					}
					
					if(position != NO_POSITION && mDebug)
						Log.i(ImagesManager.this.getClass().getName(), "Setting image at position " + position);
					else if(mDebug)
						Log.i(ImagesManager.this.getClass().getName(), "Setting image");
					
					image.setImageBitmap(bmImg);
					// Only FADE_IN_ANIMATION is handled; other nonzero values set the bitmap
					// without animation.
					if(animation != NO_ANIMATION) {
						if(animation == FADE_IN_ANIMATION) {
							image.startAnimation(mFadeInAnimation);
						}
					}
					
					if(observer != null)
						observer.onBind();
					
				} catch(Exception e) {
				}
			}
		});
	}
	
	private class LoadImageThread extends Thread {

		private String mUrl;
		private ImageView mImage;
		private Integer mPosition;
		private ImageObserver mObserver;
		private int mAnimation;

		public LoadImageThread(ImageView imageView, String imageUrl, Integer position, ImageObserver observer, int animation) {
			mImage = imageView;
			mUrl = imageUrl;
			mPosition = position;
			mObserver = observer;
			mAnimation = animation;
		}
		
		@Override
		public void run() {
			InputStream is = null;
			try {
				if(mDebug)
					Log.i(ImagesManager.this.getClass().getName(), "Downloading image at " + mUrl);
				
				URL aURL = new URL(mUrl);
				URLConnection conn = aURL.openConnection();
				// One value bounds both connecting and each read, 30000 ms by default.
				conn.setConnectTimeout(mMaxTimeout);
				conn.setReadTimeout(mMaxTimeout);
				is = conn.getInputStream();
				
				// The wrapper's skip() keeps going until n bytes are skipped or the stream ends.
				Bitmap bm = BitmapFactory.decodeStream(new FlushedInputStream(is));
				
				// Undecodable data gives null. Nothing is then cached or set, the default image
				// stays, and the observer is never called.
				if(bm != null) {
					
					if(mDebug)
						Log.i(ImagesManager.this.getClass().getName(), "Image is not null");
					
					// Caching before the post lets later get() calls for this URL hit before the
					// view updates.
					addImage(mUrl, bm);
					setImage(mImage, bm, mPosition, mObserver, mAnimation);
				}
				
				if(mDebug) {
					if(bm == null)
						Log.i(ImagesManager.this.getClass().getName(), "Bitmap is null for " + mUrl);
				}
				
			} catch (MalformedURLException e) {
				// Failures are only printed in debug mode; callers are never told and keep the
				// default image.
				if(mDebug)
					e.printStackTrace();
			} catch(SocketTimeoutException e) {
				if(mDebug)
					e.printStackTrace();
			} catch (IOException e) {
				if(mDebug)
					e.printStackTrace();
			} finally {
				// Closing the stream also releases the connection.
				if(is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	
	/**
	 * FlushedInputStream
	 * Input stream whose skip() reads a byte whenever the underlying stream skips nothing.
	 */
	private static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}
		
		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				// A zero skip does not mean end of stream, so one byte is read to make progress;
				// -1 ends the loop with fewer than n skipped.
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0)
						break;
					
					bytesSkipped = 1; // we read one byte
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
	
	/**
	 * Interface to notify views that image has been successfully binded
	 *
	 */
	public interface ImageObserver {
		/**
		 * Called on the handler's thread after a download, or directly inside get() on a cache
		 * hit.
		 */
		public void onBind();
	}
}
