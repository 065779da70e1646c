package com.lanranor.android.model;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;
import com.lanranor.android.OBActivity;
import com.lanranor.android.R;
import com.lanranor.android.model.objects.Blog;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.Image;
import com.lanranor.android.model.objects.Section;
import com.lanranor.android.model.objects.VideoSection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Background service that uploads images and videos and publishes blog items. The four maps below
 * track the work in flight, and the service stops itself once all four are empty.
 */
public class UploadManager extends Service {
	private static final boolean DEBUG = true;
	private static final String TAG = UploadManager.class.getName();

	private DatabaseManager mDatabaseManager;
	/**
	 * Keyed by image id. Holds the latest task for each image; a repeated request replaces the
	 * entry.
	 */
	private ConcurrentHashMap<Long, UploadImageTask> mUploadingImages;
	private ConcurrentHashMap<Long, UploadVideoTask> mUploadingVideos;
	/**
	 * Blog items whose publish is being prepared or run. PreparePublishItem moves an item from
	 * here to mPublishQueue while its files upload, and PeekPublishItem moves it back.
	 */
	private ConcurrentHashMap<Long, PublishItem> mPublishingItems;
	/**
	 * Blog items waiting for their cover, section images or videos to finish uploading.
	 */
	private ConcurrentHashMap<Long, PublishItem> mPublishQueue;
	private WebServicesManager mWebServicesManager;
	private NotificationManager mNotificationManager;
	/**
	 * Created in onCreate, so it posts to the main thread. publish() relies on this to start its
	 * AsyncTask from worker threads.
	 */
	private Handler mHandler;

	@Override
	public void onCreate() {
		// Pass on to the service
		super.onCreate();

		// Initialize the currently running uploads
		mDatabaseManager = DatabaseManager.getInstance(this);
		mWebServicesManager = WebServicesManager.getInstance(this);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Re-open the database connection
		mDatabaseManager.open();

		// Create hash maps for images, videos, blog item publish status
		mUploadingImages = new ConcurrentHashMap<Long, UploadImageTask>();
		mUploadingVideos = new ConcurrentHashMap<Long, UploadVideoTask>();
		mPublishingItems = new ConcurrentHashMap<Long, PublishItem>();
		mPublishQueue = new ConcurrentHashMap<Long, PublishItem>();

		// Initialize handler
		mHandler = new Handler();
	}

	@Override
	public void onDestroy() {
		// Pass on to the service
		super.onDestroy();

		// Close the database
		mDatabaseManager.close();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, so a null intent or
		// missing extras falls through and does nothing.
		Bundle extras = intent != null ? intent.getExtras() : null;

		// If this is invalid, then just return
		if (extras != null) {
			// Both keys are required. PreparePublishItem also enters this branch directly to
			// upload an image a blog item is waiting for.
			if (extras.containsKey("com.lanranor.android.extra.image")
					&& extras.containsKey("com.lanranor.android.extra.blog.item.id")) {
				// Get the blog that we're going to use to upload the image
				Blog blog = mWebServicesManager.getCurrentBlog();
				Image image = extras.getParcelable("com.lanranor.android.extra.image");

				// Check to see if this image is already being uploaded
				long imageIdentifier = image.getId();
				long blogItemIdentifier = extras
						.getLong("com.lanranor.android.extra.blog.item.id");
				// Only one upload per image id. An upload already running for it is cancelled
				// before the new one starts.
				if (mUploadingImages.containsKey(imageIdentifier)) {
					// Try to cancel whatever is currently uploading
					UploadImageTask task = mUploadingImages
							.get(imageIdentifier);
					// On Honeycomb and later, cancel() leads to onCancelled(Boolean), which
					// removes the notification. Older versions only call the no-argument
					// onCancelled(), so the override is called by hand below.
					task.cancel(true);

					// Manually call onCancelled for pre-Honeycomb devices
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
						task.onCancelled(false);
				}

				// Execute the new task
				UploadImageTask task = new UploadImageTask();
				// Replaces the cancelled task in the map.
				mUploadingImages.put(imageIdentifier, task);
				task.execute(new UploadImage(blog, image, blogItemIdentifier));
			}

			else if (extras.containsKey("com.lanranor.android.extra.section.position")) {
				// Get the blog that we're going to use to upload the video
				Blog blog = mWebServicesManager.getCurrentBlog();
				// The position indexes the sections of the item being edited. The cast requires a
				// VideoSection at that position.
				VideoSection videoSection = (VideoSection) mWebServicesManager
						.getEditingBlogItem().getSections()
						.get(extras.getInt("com.lanranor.android.extra.section.position"));

				// Check to see if this video is already being uploaded
				long videoIdentifier = videoSection.getId();
				if (mUploadingVideos.containsKey(videoIdentifier)) {
					// Try to cancel whatever is currently uploading
					UploadVideoTask task = mUploadingVideos
							.get(videoIdentifier);
					task.cancel(true);

					// Manually call onCancelled for pre-Honeycomb devices
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
						task.onCancelled(false);
				}

				// Execute the new task
				UploadVideoTask task = new UploadVideoTask();
				mUploadingVideos.put(videoIdentifier, task);
				task.execute(new UploadVideo(blog, videoSection));
			}

			else if (extras.containsKey("com.lanranor.android.extra.blog.item.position")) {
				// Get the blog that we're going to use to publish the item
				Blog blog = mWebServicesManager.getCurrentBlog();
				// The position indexes WebServicesManager's blog items, not an id.
				BlogItem blogItem = mWebServicesManager
						.getBlogItem(extras
								.getInt("com.lanranor.android.extra.blog.item.position"));

				// Check to see if this blog post is already being published
				long blogItemIdentifier = blogItem.getId();
				if (DEBUG)
					Log.i(getClass().getName(),
							"Requesting publish for item with id "
									+ blogItemIdentifier);
				// A queued copy is dropped and its "waiting for files" notification is removed, so
				// the item restarts preparation from scratch.
				if (mPublishQueue.containsKey(blogItemIdentifier)) {
					if (DEBUG)
						Log.i(getClass().getName(),
								"Removing item from publish queue");

					// Remove the item from the queue
					PublishItem queuedItem = mPublishQueue
							.get(blogItemIdentifier);
					queuedItem.cancel();
					mPublishQueue.remove(blogItemIdentifier);
				}
				// The task can still be null when preparation has not yet reached publish(), or
				// publish()'s runnable has not run; then nothing is cancelled.
				if (mPublishingItems.containsKey(blogItemIdentifier)) {
					if (DEBUG)
						Log.i(getClass().getName(),
								"Trying to cancel previous publish in progress");

					// Try to cancel whatever is currently being published
					PublishItem publishingItem = mPublishingItems
							.get(blogItemIdentifier);
					PublishItem.PublishItemTask task = publishingItem.getTask();
					if (task != null) {
						task.cancel(true);

						// Manually call onCancelled for pre-Honeycomb devices
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
							task.onCancelled(false);
					}
				}

				// Put the blog item in the publishing list
				PublishItem publishItem = new PublishItem(blog, blogItem);
				// Replaces any previous entry for this item.
				mPublishingItems.put(blogItemIdentifier, publishItem);

				// Wait until all images and videos are ready, then publish
				if (DEBUG)
					Log.i(getClass().getName(), "Preparing publish...");
				// Preparation queries the database, so it runs off the main thread.
				new Thread(new PreparePublishItem(publishItem)).start();
			}
		}

		// Ask to be restarted if killed while uploads are pending.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not bound
		return null;
	}

	/**
	 * Arguments for one image upload. The blog item id tells onPublishFailed which queued item to
	 * fail if the upload fails.
	 */
	private class UploadImage {
		private Blog mBlog;
		private Image mImage;
		private long mBlogItemId;

		public UploadImage(Blog blog, Image image, long blogItemId) {
			mBlog = blog;
			mImage = image;
			mBlogItemId = blogItemId;
		}

		public Blog getBlog() {
			return mBlog;
		}

		public Image getImage() {
			return mImage;
		}

		public long getBlogItemId() {
			return mBlogItemId;
		}
	}

	private class UploadVideo {
		private Blog mBlog;
		private VideoSection mVideoSection;

		public UploadVideo(Blog blog, VideoSection videoSection) {
			mBlog = blog;
			mVideoSection = videoSection;
		}

		public Blog getBlog() {
			return mBlog;
		}

		public VideoSection getVideoSection() {
			return mVideoSection;
		}
	}

	/**
	 * Implemented by the upload tasks. ProgressByteArrayEntity calls it from the thread that
	 * writes the request body.
	 */
	private interface ProgressListener {
		public void onProgress(int nbBytesToUpload, int nbBytesUploaded);

		public void onComplete(int nbBytesToUpload);

		public void onFail();
	}

	/**
	 * Uploads one image as a raw PUT body, shows its progress in a notification and stores the
	 * server's reply. On failure it fails the blog item waiting on this image.
	 */
	@SuppressLint("NewApi")
	private class UploadImageTask extends
			AsyncTask<UploadImage, Integer, Boolean> implements
			ProgressListener {
		private Notification mNotification;
		private Notification.Builder mNotificationBuilder;
		private int mNotificationId;
		private UploadImage mUploadImage;
		/**
		 * With mNotificationUpdates starting at 1, the first redraw needs more than 10% sent and
		 * each later one the next tenth.
		 */
		private static final float MAXIMUM_NOTIFICATION_UPDATES = 10.0f;
		private int mNotificationUpdates = 1;

		@SuppressWarnings("deprecation")
		private void setPreHoneycombNotification() {
			// Initialize the notification layout
			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.uploading_item);
			contentView.setImageViewResource(R.id.icon,
					android.R.drawable.stat_sys_upload);
			contentView.setTextViewText(R.id.title,
					getText(R.string.uploading_image));
			// Max 0 and progress 0 give an empty bar until the first update.
			contentView.setProgressBar(R.id.progress, 0, 0, false);

			// Notification is sticky
			mNotification = new Notification(android.R.drawable.stat_sys_upload,
					getText(R.string.uploading_image), System.currentTimeMillis());
			mNotification.contentIntent = PendingIntent.getActivity(
					UploadManager.this, 0, null, 0);
			mNotification.contentView = contentView;
			// Ongoing and no-clear, so the user cannot dismiss it while the upload runs.
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_NO_CLEAR;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void buildNotification() {
			// Notification is sticky
			mNotificationBuilder = new Notification.Builder(UploadManager.this)
					.setContentTitle(getText(R.string.uploading_image))
					.setOngoing(true)
					.setSmallIcon(android.R.drawable.stat_sys_upload)
					.setWhen(System.currentTimeMillis());
			// Notification.Builder.setProgress exists only from Ice Cream Sandwich on. Honeycomb
			// shows a percentage text instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				setHoneycombNotification("0%");
			else
				setPostHoneycombNotification(0, 0);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void setHoneycombNotification(String message) {
			mNotificationBuilder.setContentText(message);
			mNotification = mNotificationBuilder.getNotification();
		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		private void setPostHoneycombNotification(int nbBytesToUpload,
				int nbBytesUploaded) {
			mNotificationBuilder.setProgress(nbBytesToUpload, nbBytesUploaded,
					false);

			// build() was added in Jelly Bean; earlier versions only have getNotification().
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				setIceCreamSandwichNotification();

			// On Jelly Bean and above use the build() method
			else
				setPostIceCreamSandwichNotification();
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void setIceCreamSandwichNotification() {
			mNotification = mNotificationBuilder.getNotification();
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		private void setPostIceCreamSandwichNotification() {
			mNotification = mNotificationBuilder.build();
		}

		@Override
		protected void onPreExecute() {
			// Set up the notification
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				setPreHoneycombNotification();
			else
				buildNotification();

			// Generate a new notification id and post the initial notification
			mNotificationId = generateNotificationId(System
					.currentTimeMillis());
			// The id is derived from the current time in milliseconds, so it is only as distinct
			// as that timestamp.
			mNotificationManager.notify(mNotificationId, mNotification);
		}

		@Override
		protected Boolean doInBackground(UploadImage... images) {
			// Default values
			mUploadImage = images[0];

			// Create the Http params
			BasicHttpParams params = new BasicHttpParams();
			// Socket read timeout of 300000 ms, which is 5 minutes.
			HttpConnectionParams.setSoTimeout(params, 300000);

			// Set up the new Http Client
			HttpClient client = new DefaultHttpClient(params);

			// Create the item
			String editUrl = "blog/"
					+ mUploadImage.getBlog().getHostname() + "/image/upload";
			String url = mWebServicesManager.getWebServiceUrl(editUrl);
			HttpPut request = new HttpPut(url);
			request.addHeader(new BasicHeader("Content-Type",
					"application/octet-stream"));

			try {
				InputStream is = null;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// A uri-based image arrives already in memory, so the copy loop below is skipped.
				boolean isUribased = false;

				// If the underlying image uri exists we read the image from it
				if (mUploadImage.getImage().getUri() != null) {
					isUribased = true;
					// Replaces the empty buffer created above with one already holding the image
					// bytes.
					bos = Image.getStream(UploadManager.this.getApplication(),
							mUploadImage.getImage().getUri());
				}

				// Else we use the URL
				// (for images that have been retrieved from
				// previous content, which is hosted online
				// already)
				else if (mUploadImage.getImage().getUrl() != null
						&& mUploadImage.getImage().getUrl().length() > 0) {
					is = ((HttpURLConnection) new URL(mUploadImage.getImage()
							.getUrl()).openConnection()).getInputStream();
				}

				// If that doesn't work, we try to use thumbnail url instead
				else if (mUploadImage.getImage().getThumbnailUrl() != null
						&& mUploadImage.getImage().getThumbnailUrl().length() > 0) {
					is = ((HttpURLConnection) new URL(mUploadImage.getImage()
							.getThumbnailUrl()).openConnection())
							.getInputStream();
				}

				// Buffered version
				BufferedInputStream bis = new BufferedInputStream(is);

				// With no uri, url or thumbnail url, is stays null. Reading then throws an
				// IOException, which reaches the catch below.
				if (!isUribased) {
					// Read the file
					byte[] buff = new byte[1024];
					int n = 0;
					while ((n = bis.read(buff)) >= 0) {
						bos.write(buff, 0, n);
					}
					bis.close();
				}

				// Send the image bytes
				byte[] bytes = bos.toByteArray();
				// The whole image is held in memory. The entity reports each 4096-byte piece back
				// to this task.
				ProgressByteArrayEntity content = new ProgressByteArrayEntity(
						bytes, this);
				request.setEntity(content);

				// Sign the request
				mWebServicesManager.getConsumer().sign(request);
				Log.i(TAG, url);

				// Send the request and get the response
				HttpResponse response = client.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();
				Log.i(TAG, Integer.toString(statusCode));

				// Read the response
				HttpEntity entity = response.getEntity();
				String result = EntityUtils.toString(entity);
				if (DEBUG)
					Log.i(getClass().getName(), result);

				// Only if the task has not been cancelled
				if (!isCancelled()) {
					// Parse the incoming data
					if (statusCode == 200) {
						// Success requires status 200 and a "response" object. Any other reply
						// returns false.
						JSONObject data = new JSONObject(result)
								.optJSONObject("response");
						if (data != null) {
							// Parse the incoming data
							if (DEBUG)
								Log.i(getClass().getName(),
										data.toString());
							// The image takes the server's fields before being saved, so the
							// database and the web services cache see the uploaded version.
							mUploadImage.getImage().parse(data);

							// Store the corrected data in the database
							mDatabaseManager.updateImage(mUploadImage
									.getImage());

							// Also update the Web services cache
							mWebServicesManager
									.updateImage(mUploadImage.getImage());

							// Finished correctly
							return true;
						}
					}
				}
			} catch (Exception e) {
				// The image row stays not uploaded, so a look-up cannot take the image as gone
				// and publish the item without it.
				e.printStackTrace();
			}

			// Return failure
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Values arrive as [total bytes, bytes sent].
			int nbBytesToUpload = progress[0];
			// For 10000 bytes sent in 4096-byte pieces: 4096 is 41%, above 10%, so it redraws and
			// the counter goes to 2. 8192 is 82%, above 20%, so it redraws and the counter goes to
			// 3. 10000 equals the total, so it redraws. The final state arrives twice, from the
			// last onProgress and from onComplete.
			int nbBytesUploaded = progress[1];

			// Update progress at most MAXIMUM_NOTIFICATION_UPDATES times
			if (nbBytesUploaded == nbBytesToUpload
					|| (float) nbBytesUploaded / nbBytesToUpload > mNotificationUpdates
							/ MAXIMUM_NOTIFICATION_UPDATES) {
				// Redraw only every 1/10 of the bar
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					mNotification.contentView.setProgressBar(R.id.progress,
							nbBytesToUpload, nbBytesUploaded, false);

				// Honeycomb notification
				else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					setHoneycombNotification(String.format("%.0f%%",
							100.0f * nbBytesUploaded / nbBytesToUpload));

				// Post honeycomb notification
				else
					setPostHoneycombNotification(nbBytesToUpload,
							nbBytesUploaded);

				// Update with the new notification
				mNotificationManager.notify(mNotificationId, mNotification);
				// Each redraw raises the threshold by only one tenth, so at most one redraw
				// happens per callback.
				mNotificationUpdates++;
			}
		}

		@Override
		protected void onCancelled(Boolean result) {
			// Removes the notification. A replacement task already in the map is untouched; a task
			// still in it was cancelled by onFail, so it fails as in onPostExecute.
			mNotificationManager.cancel(mNotificationId);
			if (mUploadingImages.containsValue(this)) {
				onPublishFailed(mUploadImage.getBlogItemId());
				removeUploadingImage(mUploadImage.getImage().getId());
			}
		}

		/**
		 * On Honeycomb and later a cancelled task never reaches onPostExecute, so a replaced task
		 * cannot remove its successor from mUploadingImages.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// For pre-Honeycomb devices, support task cancellation
			if (isCancelled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// Cancelled on an older version: only the notification is removed. The map entry
				// and the blog item are left as they are.
				onCancelled();
			} else {
				// Set the right text
				if (result) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						mNotification.icon = android.R.drawable.stat_sys_upload_done;
						mNotification.tickerText = getText(R.string.upload_image_complete);
						mNotification.contentView.setImageViewResource(R.id.icon,
								android.R.drawable.stat_sys_upload_done);
						mNotification.contentView.setTextViewText(R.id.title,
								getText(R.string.upload_image_complete));
					} else {
						mNotificationBuilder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
						mNotificationBuilder
								.setTicker(getText(R.string.upload_image_complete));
						mNotificationBuilder
								.setContentTitle(getText(R.string.upload_image_complete));
						mNotificationBuilder.setContentText("");
						// ICE_CREAM_SANDWICH_MR1 is the last version before Jelly Bean, so this
						// matches the < JELLY_BEAN checks elsewhere.
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
							mNotification = mNotificationBuilder.getNotification();

						// On Jelly Bean and above use the build() method
						else
							mNotification = mNotificationBuilder.build();
					}
				} else {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						mNotification.icon = android.R.drawable.stat_sys_warning;
						mNotification.tickerText = getText(R.string.upload_image_failed);
						mNotification.contentView.setImageViewResource(R.id.icon,
								android.R.drawable.stat_sys_warning);
						mNotification.contentView.setTextViewText(R.id.title,
								getText(R.string.upload_image_failed));
					} else {
						mNotificationBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
						mNotificationBuilder
								.setTicker(getText(R.string.upload_image_failed));
						mNotificationBuilder
								.setContentTitle(getText(R.string.upload_image_failed));
						mNotificationBuilder.setContentText("");
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
							mNotification = mNotificationBuilder.getNotification();

						// On Jelly Bean and above use the build() method
						else
							mNotification = mNotificationBuilder.build();
					}
				}

				// Publish the changes
				mNotificationManager.notify(mNotificationId, mNotification);

				// Remove the notification
				mNotificationManager.cancel(mNotificationId);

				// If this is a failure, alert the publish item that something
				// wrong happened, before the look-up started below
				if (!result)
					onPublishFailed(mUploadImage.getBlogItemId());

				// If we're done, remove this task
				removeUploadingImage(mUploadImage.getImage().getId());
			}
		}
		
		@Override
		public void onProgress(int maxProgress, int currentProgress) {
			// Called on the upload thread. publishProgress hands the values to onProgressUpdate on
			// the main thread.
			publishProgress(maxProgress, currentProgress);
		}

		@Override
		public void onComplete(int maxProgress) {
			// Reports the total as both values, which always passes the equality test in
			// onProgressUpdate.
			publishProgress(maxProgress, maxProgress);
		}

		@Override
		public void onFail() {
			// Called when the body write did not finish. cancel(true) interrupts the background
			// thread, and the write's exception still reaches the catch in doInBackground.
			cancel(true);
		}
	}

	/**
	 * Same flow as UploadImageTask, with two differences. The video is read only from its
	 * content uri. A successful reply updates the section, in the database and the web services
	 * cache.
	 */
	@SuppressLint("NewApi")
	private class UploadVideoTask extends
			AsyncTask<UploadVideo, Integer, Boolean> implements ProgressListener {
		private Notification mNotification;
		private Notification.Builder mNotificationBuilder;
		private int mNotificationId;
		private UploadVideo mUploadVideo;
		private static final float MAXIMUM_NOTIFICATION_UPDATES = 10.0f;
		private int mNotificationUpdates = 1;

		@SuppressWarnings("deprecation")
		private void setPreHoneycombNotification() {
			// Initialize the notification layout
			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.uploading_item);
			contentView.setImageViewResource(R.id.icon,
					android.R.drawable.stat_sys_upload);
			contentView.setTextViewText(R.id.title,
					getText(R.string.uploading_video));
			contentView.setProgressBar(R.id.progress, 0, 0, false);

			// Notification is sticky
			mNotification = new Notification(android.R.drawable.stat_sys_upload,
					getText(R.string.uploading_video), System.currentTimeMillis());
			mNotification.contentIntent = PendingIntent.getActivity(
					UploadManager.this, 0, null, 0);
			mNotification.contentView = contentView;
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_NO_CLEAR;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void buildNotification() {
			// Notification is sticky
			mNotificationBuilder = new Notification.Builder(UploadManager.this)
					.setContentTitle(getText(R.string.uploading_video))
					.setOngoing(true)
					.setSmallIcon(android.R.drawable.stat_sys_upload)
					.setWhen(System.currentTimeMillis());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				setHoneycombNotification("0%");
			else
				setPostHoneycombNotification(0, 0);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void setHoneycombNotification(String message) {
			mNotificationBuilder.setContentText(message);
			mNotification = mNotificationBuilder.getNotification();
		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		private void setPostHoneycombNotification(int nbBytesToUpload,
				int nbBytesUploaded) {
			mNotificationBuilder.setProgress(nbBytesToUpload, nbBytesUploaded,
					false);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				setIceCreamSandwichNotification();

			// On Jelly Bean and above use the build() method
			else
				setPostIceCreamSandwichNotification();
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void setIceCreamSandwichNotification() {
			mNotification = mNotificationBuilder.getNotification();
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		private void setPostIceCreamSandwichNotification() {
			mNotification = mNotificationBuilder.build();
		}

		@Override
		protected void onPreExecute() {
			// Set up the notification
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				setPreHoneycombNotification();
			else
				buildNotification();

			// Generate a new notification id and post the initial notification
			mNotificationId = generateNotificationId(System
					.currentTimeMillis());
			mNotificationManager.notify(mNotificationId, mNotification);
		}

		@Override
		protected Boolean doInBackground(UploadVideo... videos) {
			// Default values
			mUploadVideo = videos[0];

			// Create the Http params
			BasicHttpParams params = new BasicHttpParams();
			// Socket read timeout of 300000 ms, which is 5 minutes.
			HttpConnectionParams.setSoTimeout(params, 300000);

			// Set up the new Http Client
			HttpClient client = new DefaultHttpClient(params);

			// Create the item
			String editUrl = "blog/"
					+ mUploadVideo.getBlog().getHostname()
					+ "/video/upload";
			String url = mWebServicesManager.getWebServiceUrl(editUrl);
			HttpPut request = new HttpPut(url);
			request.addHeader(new BasicHeader("Content-Type",
					"application/octet-stream"));

			try {
				// A section without a uri returns false with no request sent. onPostExecute then
				// reports a failure.
				if (mUploadVideo.getVideoSection().getUri() != null) {
					InputStream is = UploadManager.this.getContentResolver()
							.openInputStream(
									mUploadVideo.getVideoSection().getUri());
					BufferedInputStream bis = new BufferedInputStream(is);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					// Read the file
					byte[] buff = new byte[1024];
					int n = 0;
					while ((n = bis.read(buff)) >= 0) {
						bos.write(buff, 0, n);
					}
					bis.close();

					// Convert the ByteArrayOutputStream to a byte[]
					byte[] bytes = bos.toByteArray();
					ProgressByteArrayEntity content = new ProgressByteArrayEntity(
							bytes, this);

					// Set the content
					request.setEntity(content);

					// Sign the request
					mWebServicesManager.getConsumer().sign(request);
					Log.i(TAG, url);

					// Send the request and get the response
					HttpResponse response = client.execute(request);
					int statusCode = response.getStatusLine()
							.getStatusCode();
					Log.i(TAG, Integer.toString(statusCode));

					// Read the response
					HttpEntity entity = response.getEntity();
					String result = EntityUtils.toString(entity);
					if (DEBUG)
						Log.i(getClass().getName(), result);

					// Only if the task has not been cancelled
					if (!isCancelled()) {
						// Parse the incoming data
						if (statusCode == 200) {
							JSONObject data = new JSONObject(result)
									.optJSONObject("response");
							if (data != null) {
								// Parse the incoming data
								mUploadVideo.getVideoSection().parse(data);

								// Store the corrected data in the database
								mDatabaseManager
										.updateSection(mUploadVideo
												.getVideoSection());

								// Also update the Web services cache, which holds the item
								// to publish
								mWebServicesManager
										.updateSection(mUploadVideo.getVideoSection());

								// Finished correctly
								return true;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Return failure
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			int nbBytesToUpload = progress[0];
			int nbBytesUploaded = progress[1];

			// Update progress at most MAXIMUM_NOTIFICATION_UPDATES times
			if (nbBytesUploaded == nbBytesToUpload
					|| (float) nbBytesUploaded / nbBytesToUpload > mNotificationUpdates
							/ MAXIMUM_NOTIFICATION_UPDATES) {
				// Redraw only every 1/10 of the bar
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					mNotification.contentView.setProgressBar(R.id.progress,
							nbBytesToUpload, nbBytesUploaded, false);

				// Honeycomb notification
				else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					setHoneycombNotification(String.format("%.0f%%",
							100.0f * nbBytesUploaded / nbBytesToUpload));

				// Post honeycomb notification
				else
					setPostHoneycombNotification(nbBytesToUpload,
							nbBytesUploaded);

				// Update with the new notification
				mNotificationManager.notify(mNotificationId, mNotification);
				mNotificationUpdates++;
			}
		}

		@Override
		protected void onCancelled(Boolean result) {
			mNotificationManager.cancel(mNotificationId);
			if (mUploadingVideos.containsValue(this)) {
				onPublishFailed(mUploadVideo.getVideoSection().getBlogItemId());
				removeUploadingVideo(mUploadVideo.getVideoSection().getId());
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// For pre-Honeycomb devices, support task cancellation
			if (isCancelled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				onCancelled();
			} else {
				// Set the right text
				if (result) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						mNotification.icon = android.R.drawable.stat_sys_upload_done;
						mNotification.tickerText = getText(R.string.upload_video_complete);
						mNotification.contentView.setImageViewResource(R.id.icon,
								android.R.drawable.stat_sys_upload_done);
						mNotification.contentView.setTextViewText(R.id.title,
								getText(R.string.upload_video_complete));
					} else {
						mNotificationBuilder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
						mNotificationBuilder
								.setTicker(getText(R.string.upload_video_complete));
						mNotificationBuilder
								.setContentTitle(getText(R.string.upload_video_complete));
						mNotificationBuilder.setContentText("");
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
							mNotification = mNotificationBuilder.getNotification();

						// On Jelly Bean and above use the build() method
						else
							mNotification = mNotificationBuilder.build();
					}
				} else {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						mNotification.icon = android.R.drawable.stat_sys_warning;
						mNotification.tickerText = getText(R.string.upload_video_failed);
						mNotification.contentView.setImageViewResource(R.id.icon,
								android.R.drawable.stat_sys_warning);
						mNotification.contentView.setTextViewText(R.id.title,
								getText(R.string.upload_video_failed));
					} else {
						mNotificationBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
						mNotificationBuilder
								.setTicker(getText(R.string.upload_video_failed));
						mNotificationBuilder
								.setContentTitle(getText(R.string.upload_video_failed));
						mNotificationBuilder.setContentText("");
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
							mNotification = mNotificationBuilder.getNotification();

						// On Jelly Bean and above use the build() method
						else
							mNotification = mNotificationBuilder.build();
					}
				}

				// Publish the changes
				mNotificationManager.notify(mNotificationId, mNotification);

				// Remove the notification
				mNotificationManager.cancel(mNotificationId);

				// If this is a failure, alert the publish item that something
				// wrong happened, before the look-up started below
				if (!result)
					onPublishFailed(mUploadVideo.getVideoSection().getBlogItemId());

				// If we're done, remove this task
				removeUploadingVideo(mUploadVideo.getVideoSection().getId());
			}
		}
		
		@Override
		public void onProgress(int maxProgress, int currentProgress) {
			publishProgress(maxProgress, currentProgress);
		}

		@Override
		public void onComplete(int maxProgress) {
			publishProgress(maxProgress, maxProgress);
		}

		@Override
		public void onFail() {
			cancel(true);
		}
	}

	/**
	 * One publish request for a blog item, with its notification. The task is created only when
	 * publish() runs.
	 */
	@SuppressLint("NewApi")
	private class PublishItem {
		private Blog mBlog;
		private BlogItem mBlogItem;
		private String mBlogItemTitle;
		private Notification mNotification;
		private Notification.Builder mNotificationBuilder;
		private int mNotificationId;
		private PublishItemTask mTask;

		public PublishItem(Blog blog, BlogItem blogItem) {
			mBlog = blog;
			mBlogItem = blogItem;
			// A null or empty title is replaced by a placeholder in every notification text.
			mBlogItemTitle = blogItem.getTitle() != null
					&& blogItem.getTitle().length() > 0 ? blogItem.getTitle()
					: getString(R.string.blog_item_no_title);
		}

		public BlogItem getBlogItem() {
			return mBlogItem;
		}

		public PublishItemTask getTask() {
			return mTask;
		}

		@SuppressWarnings("deprecation")
		public void setPreHoneycombNotification(boolean isCreation,
				boolean isEdition) {
			// Initialize the notification layout
			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.publishing_item);
			contentView.setImageViewResource(R.id.icon,
					android.R.drawable.stat_sys_upload);
			contentView.setTextViewText(R.id.title,
					getString(R.string.publishing_item, mBlogItemTitle));
			if (isCreation)
				contentView.setTextViewText(R.id.text,
						getString(R.string.creating_item, mBlogItemTitle));
			else if (isEdition)
				contentView.setTextViewText(R.id.text,
						getString(R.string.editing_item, mBlogItemTitle));
			else
				contentView.setTextViewText(R.id.text,
						getText(R.string.waiting_for_files));

			// Notification is sticky
			mNotification = new Notification(android.R.drawable.stat_sys_upload,
					getString(R.string.publishing_item, mBlogItemTitle),
					System.currentTimeMillis());
			mNotification.contentView = contentView;
			mNotification.contentIntent = PendingIntent.getActivity(
					UploadManager.this, 0, null, 0);
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_NO_CLEAR;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		private void buildNotification(boolean isCreation, boolean isEdition) {
			// Notification is sticky
			mNotificationBuilder = new Notification.Builder(UploadManager.this)
					.setContentTitle(
							getString(R.string.publishing_item, mBlogItemTitle))
					.setOngoing(true)
					.setSmallIcon(android.R.drawable.stat_sys_upload)
					.setWhen(System.currentTimeMillis());
			if (isCreation)
				mNotificationBuilder.setContentText(getString(
						R.string.creating_item, mBlogItemTitle));
			else if (isEdition)
				mNotificationBuilder.setContentText(getString(
						R.string.editing_item, mBlogItemTitle));
			else
				mNotificationBuilder.setContentText(getText(R.string.waiting_for_files));
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				mNotification = mNotificationBuilder.getNotification();

			// On Jelly Bean and above use the build() method
			else
				mNotification = mNotificationBuilder.build();
		}

		/**
		 * mNotificationId is 0 until queue() or the task's onPreExecute has posted a notification.
		 */
		public void cancel() {
			mNotificationManager.cancel(mNotificationId);
		}

		/**
		 * Posts the "waiting for files" notification shown while the item sits in mPublishQueue.
		 */
		public void queue() {
			// Set up the notification
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				setPreHoneycombNotification(false, false);
			else
				buildNotification(false, false);

			// Generate a new notification id and post the initial notification
			mNotificationId = generateNotificationId(System
					.currentTimeMillis());
			mNotificationManager.notify(mNotificationId, mNotification);
		}

		/**
		 * Needs mNotification, and on Honeycomb and later mNotificationBuilder, already set by
		 * queue() or PublishItemTask.onPreExecute. It reuses mNotificationId, so it replaces the
		 * notification posted there.
		 */
		public void failed() {
			// Set up the notification
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				mNotification.icon = android.R.drawable.stat_sys_warning;
				mNotification.tickerText = getText(R.string.publish_item_failed);
				mNotification.contentView.setImageViewResource(R.id.icon,
						android.R.drawable.stat_sys_warning);
				mNotification.contentView.setTextViewText(R.id.title,
						getText(R.string.publish_item_failed));
				mNotification.contentView.setTextViewText(R.id.text,
						getText(R.string.publish_item_failed_action));

				// Create the content pending intent for the notification click
				Intent intent = new Intent(UploadManager.this, OBActivity.class);
				// SINGLE_TOP reuses OBActivity if it is already on top. The extra tells it which
				// blog item failed.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("com.lanranor.android.extra.blog.item.id",
						mBlogItem.getId());
				// The flags assignment below replaces the ongoing and no-clear flags, so the
				// failure notice can be dismissed and goes away when tapped.
				mNotification.contentIntent = PendingIntent.getActivity(
						UploadManager.this, (int) mBlogItem.getId(), intent, 0);

				// Notification is dismissed when clicked
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			} else {
				// Undoes the ongoing state set by buildNotification so the failure notice can be
				// dismissed.
				mNotificationBuilder.setOngoing(false);
				mNotificationBuilder.setAutoCancel(true);
				mNotificationBuilder
						.setSmallIcon(android.R.drawable.stat_sys_warning);
				mNotificationBuilder
						.setTicker(getText(R.string.publish_item_failed));
				mNotificationBuilder
						.setContentTitle(getText(R.string.publish_item_failed));
				mNotificationBuilder
						.setContentText(getText(R.string.publish_item_failed_action));
				Intent intent = new Intent(UploadManager.this, OBActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("com.lanranor.android.extra.blog.item.id",
						mBlogItem.getId());
				mNotificationBuilder.setContentIntent(PendingIntent
						.getActivity(UploadManager.this, (int) mBlogItem.getId(), intent, 0));

				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					mNotification = mNotificationBuilder.getNotification();

				// On Jelly Bean and above use the build() method
				else
					mNotification = mNotificationBuilder.build();
			}

			// Publish the changes
			mNotificationManager.notify(mNotificationId, mNotification);
		}

		/**
		 * Called from PreparePublishItem or PeekPublishItem threads. The Handler moves task
		 * creation and execute() to the main thread. Until the runnable runs, getTask() returns
		 * null.
		 */
		public void publish() {
			// Start the publish task on the main thread
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mTask = new PublishItemTask();
					mTask.execute();
				}
			});
		}

		/**
		 * Sends the serialized blog item to the create or edit endpoint and reports the outcome in
		 * a notification and to Flurry.
		 */
		private class PublishItemTask extends AsyncTask<Void, Void, Boolean> {
			boolean isCreation;
			boolean isEdition;

			/**
			 * A nonzero id means queue() posted a "waiting" notification, which this replaces.
			 */
			@Override
			protected void onPreExecute() {
				// Cancel previous notification if any
				if (mNotificationId != 0)
					mNotificationManager.cancel(mNotificationId);

				// Set up the notification
				isCreation = mBlogItem.getIdentifier() == -1;
				// An identifier of -1 means the server has not assigned one yet, so the item is
				// created. Any other value is an edit, and exactly one of the two flags is set.
				isEdition = !isCreation;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					setPreHoneycombNotification(isCreation, isEdition);
				else
					buildNotification(isCreation, isEdition);

				// Generate a new notification id and post the initial
				// notification
				mNotificationId = generateNotificationId(System
						.currentTimeMillis());
				mNotificationManager.notify(mNotificationId, mNotification);
			}

			@Override
			protected Boolean doInBackground(Void... parameters) {
				boolean result = false;

				// Get the array for the item
				List<NameValuePair> array = new ArrayList<NameValuePair>();
				mBlogItem.serialize(array);
				if (DEBUG)
					Log.i(TAG, array.toString());

				// Create the Http params
				BasicHttpParams httpParams = new BasicHttpParams();
				// Socket read timeout of 120000 ms, which is 2 minutes.
				HttpConnectionParams.setSoTimeout(httpParams, 120000);

				// Set up the new Http Client
				HttpClient client = new DefaultHttpClient(httpParams);

				String url = null;
				Map<String, String> params;
				try {
					// If the analytics parameters cannot be built, the event is still logged with
					// only Method and Result.
					params = mBlogItem.getFlurryParams();
				} catch (Exception e) {
					params = new HashMap<String, String>();
				}

				// Publish item
				if (isCreation) {
					params.put("Method", "creation");
					if (mBlogItem.isBlogPost()) {
						String editUrl = "blog/" + mBlog.getHostname() + "/post/create";
						url = mWebServicesManager.getWebServiceUrl(editUrl);
					}

					else {
						String editUrl = "blog/" + mBlog.getHostname() + "/page/create";
						url = mWebServicesManager.getWebServiceUrl(editUrl);
					}
				} else if (isEdition) {
					params.put("Method", "edition");
					if (mBlogItem.isBlogPost()) {
						String editUrl = "blog/" + mBlog.getHostname() +
								"/post/" + mBlogItem.getIdentifier() + "/edit";
						url = mWebServicesManager.getWebServiceUrl(editUrl);
					}

					else {
						String editUrl = "blog/" + mBlog.getHostname() +
								"/page/" + mBlogItem.getIdentifier() + "/edit";
						url = mWebServicesManager.getWebServiceUrl(editUrl);
					}
				}
				// url is set by one of the branches above, since exactly one of isCreation and
				// isEdition is true.
				HttpPost request = new HttpPost(url);
				try {
					request.setEntity(new UrlEncodedFormEntity(array, "UTF-8"));

					// Sign the request
					mWebServicesManager.getConsumer().sign(request);
					Log.i(TAG, url);

					// Send the request and get the response
					HttpResponse response = client.execute(request);
					int statusCode = response.getStatusLine().getStatusCode();
					if (DEBUG)
						Log.i(TAG, Integer.toString(statusCode));

					// Read the response
					HttpEntity entity = response.getEntity();
					String json = EntityUtils.toString(entity);
					Log.i(getClass().getName(), json);

					// A cancelled task or a non-200 status leaves result false, which reports
					// failure.
					if (!isCancelled() && statusCode == 200) {
						JSONObject root = new JSONObject(json);
						if (root != null) {
							JSONObject data = root.optJSONObject("response");
							if (data != null) {
								// optLong returns 0 when "id" is missing, so the item's server
								// identifier becomes 0.
								mBlogItem.setIdentifier(data.optLong("id"));
								mWebServicesManager.addNewIdentifier(mBlogItem.getIdentifier());
							}

							// Update it in the database
							mBlogItem.setPublished(true);
							// The item is marked published once any 200 reply parses, even without
							// a "response" object.
							mDatabaseManager.updateBlogItem(mBlogItem);

							result = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (result)
					params.put("Result", "success");
				else
					params.put("Result", "fail");
				// Logged on every attempt, successful or not.
				FlurryAgent.logEvent("Blog_Item_Publish", params);

				return result;
			}

			@Override
			protected void onCancelled(Boolean result) {
				mNotificationManager.cancel(mNotificationId);
			}

			@Override
			@SuppressLint("NewApi")
			protected void onPostExecute(Boolean result) {
				// For pre-Honeycomb devices, support task cancellation
				if (isCancelled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					// Cancelled on an older version: only the notification is removed, and the
					// item stays in mPublishingItems.
					onCancelled();
				} else {
					// Set the right text
					if (result) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							mNotification.icon = android.R.drawable.stat_sys_upload_done;
							mNotification.tickerText = getText(R.string.publish_item_complete);
							mNotification.contentView.setImageViewResource(
									R.id.icon, android.R.drawable.stat_sys_upload_done);
							mNotification.contentView.setTextViewText(R.id.title,
									getText(R.string.publish_item_complete));
						} else {
							mNotificationBuilder
									.setSmallIcon(android.R.drawable.stat_sys_upload_done);
							mNotificationBuilder
									.setTicker(getText(R.string.publish_item_complete));
							mNotificationBuilder
									.setContentTitle(getText(R.string.publish_item_complete));
							mNotificationBuilder.setContentText("");
							if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
								mNotification = mNotificationBuilder.getNotification();

							// On Jelly Bean and above use the build() method
							else
								mNotification = mNotificationBuilder.build();
						}

						// Publish the changes
						mNotificationManager.notify(mNotificationId, mNotification);

						// Remove the notification
						mNotificationManager.cancel(mNotificationId);

						// Notify WebServices manager of this new post and
						// update the corresponding list
						if (mBlogItem.isBlogPost())
							mWebServicesManager.getBlogPost(mBlog,
									mBlogItem.getIdentifier(), mBlogItem.getStatus());
						else
							mWebServicesManager.getBlogPage(mBlog,
									mBlogItem.getIdentifier(), mBlogItem.getStatus());

						// Notify listeners by broadcasting a custom intent
						UploadManager.this.sendBroadcast(new Intent(
								"com.lanranor.android.intent.publish.complete"));
					} else
						PublishItem.this.failed();

					// If we're done, remove this task
					removePublishingItem(mBlogItem.getId());
				}
			}
		}

	}

	/**
	 * Runs on its own thread. If the cover, any section image or any video is not uploaded yet, it
	 * moves the item to mPublishQueue and starts the missing uploads; otherwise it publishes right
	 * away.
	 */
	private class PreparePublishItem implements Runnable {
		private PublishItem mItem;

		public PreparePublishItem(PublishItem item) {
			mItem = item;
		}

		@Override
		public void run() {
			boolean publishable = true;

			// Get the cover image for this post
			long blogItemIdentifier = mItem.getBlogItem().getId();
			// A null result, meaning no cover image is found, does not block publishing here.
			Image coverImage = mDatabaseManager.getImage(mItem.getBlogItem()
					.getCoverId());

			// If the cover image has been selected, but it hasn't been
			// uploaded, we queue the post for later publishing
			if (coverImage != null && !coverImage.isUploaded()) {
				if (DEBUG)
					Log.i(getClass().getName(), "Putting item in the publish queue");
				// Moving the item out of mPublishingItems lets PeekPublishItem pick it up once
				// uploads finish. Its notice is built before a failing upload can find it queued.
				mItem.queue();
				mPublishQueue.put(blogItemIdentifier, mItem);
				mPublishingItems.remove(blogItemIdentifier);
				if (!mUploadingImages.containsKey(coverImage.getId())) {
					Intent request = new Intent();
					request.putExtra("com.lanranor.android.extra.image", coverImage);
					request.putExtra("com.lanranor.android.extra.blog.item.id", blogItemIdentifier);
					// Reuses the image branch of onStartCommand. The flags and startId are not
					// read there.
					onStartCommand(request, 0, 1);
				}
				publishable = false;
			}
			if (DEBUG && publishable)
				Log.i(getClass().getName(), "Cover image seems to be uploaded");

			// Iterate over the images associated with this post
			ArrayList<Section> sections = mDatabaseManager
					.getSections(blogItemIdentifier);
			for (int i = 0, length = sections.size(); i < length; i++) {
				Section section = sections.get(i);
				ArrayList<Image> images = section.getImages();
				for (int j = 0, iLength = images.size(); j < iLength; j++) {
					// If we find that an image hasn't been uploaded, we queue
					// the post for later publishing
					if (!images.get(j).isUploaded()) {
						// Only the first pending file queues the item. This avoids posting a new
						// "waiting" notification for every pending file.
						if (!mPublishQueue.containsKey(blogItemIdentifier)) {
							if (DEBUG)
								Log.i(getClass().getName(),
										"Putting item in the publish queue");
							mItem.queue();
							mPublishQueue.put(blogItemIdentifier, mItem);
							mPublishingItems.remove(blogItemIdentifier);
						}
						if (!mUploadingImages
								.containsKey(images.get(j).getId())) {
							Intent request = new Intent();
							request.putExtra("com.lanranor.android.extra.image", images.get(j));
							request.putExtra("com.lanranor.android.extra.blog.item.id",
									blogItemIdentifier);
							onStartCommand(request, 0, 1);
						}
						publishable = false;
					}
				}

				if (section instanceof VideoSection) {
					// If we find that a video hasn't been uploaded, we queue
					// the post for later publishing
					if (!((VideoSection) section).isUploaded()) {
						if (!mPublishQueue.containsKey(blogItemIdentifier)) {
							if (DEBUG)
								Log.i(getClass().getName(),
										"Putting item in the publish queue");
							mItem.queue();
							mPublishQueue.put(blogItemIdentifier, mItem);
							mPublishingItems.remove(blogItemIdentifier);
						}
						if (!mUploadingVideos
								.containsKey(section.getId())) {
							// Videos are started directly with the section object instead of going
							// through onStartCommand, which looks sections up by position.
							UploadVideoTask task = new UploadVideoTask();
							mUploadingVideos
									.put(section.getId(), task);
							task.execute(new UploadVideo(mWebServicesManager.getCurrentBlog(),
									(VideoSection) section));
						}
						publishable = false;
					}
				}
			}

			// If there's nothing to wait before publishing, then just
			// publish now
			if (publishable) {
				if (DEBUG) {
					Log.i(getClass().getName(),
							"All section images and videos seem to be uploaded");
					Log.i(getClass().getName(), "Publishing item...");
				}
				// Reached only when no file is pending. The item stays in mPublishingItems while
				// it publishes.
				mItem.publish();
			}
		}
	}

	/**
	 * Started after each upload or publish ends while items are queued. It publishes at most one
	 * queued item whose files are all uploaded.
	 */
	private class PeekPublishItem implements Runnable {
		@Override
		public void run() {
			if (DEBUG)
				Log.i(getClass().getName(),
						"Looking for an item ready to be published in the publish queue...");

			// Iterate over the publish queue and look for an item that can be
			// published
			Iterator<Long> iter = mPublishQueue.keySet().iterator();
			while (iter.hasNext()) {
				long blogItemIdentifier = iter.next();
				// An item whose cover is not uploaded stays in the queue on this pass. No cover (a
				// null lookup) does not block it, as in PreparePublishItem.
				PublishItem publishItem = mPublishQueue.get(blogItemIdentifier);

				// Get the cover image for this post
				Image coverImage = mDatabaseManager.getImage(publishItem
						.getBlogItem().getCoverId());

				// If the cover image hasn't been uploaded we skip this item
				if (coverImage != null && !coverImage.isUploaded())
					continue;

				if (DEBUG)
					Log.i(getClass().getName(),
							"Cover image seems to be uploaded");

				// Iterate over the images associated with this post; the flag
				// is set as soon as a pending upload is found
				boolean hasPendingFile = false;
				ArrayList<Section> sections = mDatabaseManager
						.getSections(blogItemIdentifier);
				// Both loops stop at the first pending file.
				for (int i = 0, length = sections.size(); i < length
						&& !hasPendingFile; i++) {
					Section section = sections.get(i);
					ArrayList<Image> images = section.getImages();
					for (int j = 0, iLength = images.size(); j < iLength
							&& !hasPendingFile; j++) {
						if (!images.get(j).isUploaded()) {
							hasPendingFile = true;
							break;
						}
					}
					// Videos are checked only when none of the section's images is pending.
					if (!hasPendingFile) {
						if (section instanceof VideoSection) {
							if (!((VideoSection) section).isUploaded()) {
								hasPendingFile = true;
								break;
							}
						}
					}
				}

				// If this post is publishable at this point, then we remove it
				// from the queue and publish it
				if (!hasPendingFile) {
					if (DEBUG) {
						Log.i(getClass().getName(),
								"All section images and videos seem to be uploaded");
					}
					// Moved back to mPublishingItems before publish(), so a later onStartCommand
					// for this item can find and cancel it.
					mPublishingItems.put(blogItemIdentifier, publishItem);
					mPublishQueue.remove(blogItemIdentifier);
					if (DEBUG)
						Log.i(getClass().getName(), "Publishing item...");
					publishItem.publish();
					// Stopping here publishes one item per pass. It also means the iterator is
					// never used after the map has changed. Later removals trigger another pass
					// for the rest.
					break;
				}
			}
		}
	}

	/**
	 * Byte array entity that writes its content in 4096-byte pieces and reports progress after
	 * each piece.
	 */
	private class ProgressByteArrayEntity extends ByteArrayEntity {
		private static final int DEFAULT_PIECE_SIZE = 4096;

		private final byte[] mContent;
		private final ProgressListener mListener;

		public ProgressByteArrayEntity(final byte[] content,
				final ProgressListener pListener) {
			super(content);
			this.mContent = content;
			this.mListener = pListener;
		}

		@Override
		public void writeTo(final OutputStream outstream) throws IOException {
			boolean completed = false;
			try {
				int nbBytesToUpload = this.mContent.length;
				int nbBytesUploaded = 0;
				while (nbBytesUploaded < nbBytesToUpload) {
					// The last piece is the remainder. For 10000 bytes the pieces are 4096, 4096
					// and 1808, and progress is reported at 4096, 8192 and 10000.
					int piece = nbBytesToUpload - nbBytesUploaded;
					if (piece > DEFAULT_PIECE_SIZE)
						piece = DEFAULT_PIECE_SIZE;
					outstream.write(this.mContent, nbBytesUploaded, piece);
					// Flushing each piece makes the reported count follow what has been handed to
					// the connection rather than what is buffered.
					outstream.flush();
					nbBytesUploaded += piece;
					this.mListener.onProgress(nbBytesToUpload, nbBytesUploaded);
				}
				// Empty content skips the loop and reports only onComplete(0).
				completed = true;
				this.mListener.onComplete(nbBytesToUpload);
			} finally {
				// Any exception from the write triggers onFail and is then rethrown to the HTTP
				// client.
				if (!completed)
					this.mListener.onFail();
			}
		}
	}

	/**
	 * Acts only on items in mPublishQueue, which queue() has already given a notification for
	 * failed() to update. An item currently publishing is left alone.
	 */
	private void onPublishFailed(long itemIdentifier) {
		// Remove the failed item from the publish queue
		if (DEBUG) {
			Log.i(getClass().getName(), "Failed to publish item with id "
					+ itemIdentifier);
		}
		if (mPublishQueue.containsKey(itemIdentifier)) {
			if (DEBUG)
				Log.i(getClass().getName(), "Removing item from publish queue");
			PublishItem publishItem = mPublishQueue.get(itemIdentifier);
			publishItem.failed();
			mPublishQueue.remove(itemIdentifier);
		}
	}

	private void removeUploadingImage(long imageIdentifier) {
		mUploadingImages.remove(imageIdentifier);
		// Stop only when no upload, publish or queued item is left. Otherwise, if items are
		// queued, check whether one of them can now be published.
		if (mUploadingImages.size() == 0 && mUploadingVideos.size() == 0
				&& mPublishingItems.size() == 0 && mPublishQueue.size() == 0) {
			stopSelf();
		} else if (mPublishQueue.size() > 0) {
			// The check runs on a new thread because it queries the database.
			new Thread(new PeekPublishItem()).start();
		}
	}

	private void removeUploadingVideo(long videoIdentifier) {
		mUploadingVideos.remove(videoIdentifier);
		if (mUploadingImages.size() == 0 && mUploadingVideos.size() == 0
				&& mPublishingItems.size() == 0 && mPublishQueue.size() == 0) {
			stopSelf();
		} else if (mPublishQueue.size() > 0) {
			new Thread(new PeekPublishItem()).start();
		}
	}

	private void removePublishingItem(long itemIdentifier) {
		mPublishingItems.remove(itemIdentifier);
		if (mUploadingImages.size() == 0 && mUploadingVideos.size() == 0
				&& mPublishingItems.size() == 0 && mPublishQueue.size() == 0) {
			stopSelf();
		} else if (mPublishQueue.size() > 0) {
			new Thread(new PeekPublishItem()).start();
		}
	}

	// Folds a timestamp into the positive int range
	private int generateNotificationId(long identifier) {
		// Folds the value into 0..Integer.MAX_VALUE by repeated subtraction. For example,
		// 3,000,000,000 becomes 3,000,000,000 - 2,147,483,647 = 852,516,353. Non-negative input
		// already in range is returned unchanged.
		while (identifier > Integer.MAX_VALUE)
			identifier -= Integer.MAX_VALUE;
		return (int) identifier;
	}

}
